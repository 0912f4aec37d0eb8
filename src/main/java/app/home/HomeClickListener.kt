/*
 * Handles clicks on the home screen, with the constructor's mode fixing one action per listener
 * instance. Modes 0 and 1 open the gift destination, mode 2 stops the running service, mode 3
 * starts a connection, and any other mode opens the guide. Connecting reads MainActivity.expire
 * and MainActivity.paid: an expired account is sent to the gift screen, a paid one waits on
 * HomeFragment.awaitConnection on the main thread, and others get a line-choice dialog.
 * homeButtonCoroutine wraps the same wait with a dialog button disabled for as long as it runs.
 */
package app.home

import android.content.DialogInterface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment

import com.zalmefen.MainActivity
import com.zalmefen.R
import com.zalmefen.ui.home.HomeFragment

import androidx.appcompat.app.AlertDialog

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import promo.ShareClickListener

import kotlinx.coroutines.Dispatchers

import com.github.shadowsocks.Core

/**
 * The mode is fixed at construction, so each click on a view using this listener always takes the
 * same branch.
 */
class HomeClickListener(
    val fragment: HomeFragment,
    val mode: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 -> {
                // Finds the controller through the fragment's root view, so requireView throws if
                // that view no longer exists.
                Navigation.findNavController(fragment.requireView()).navigate(R.id.action_nav_home_to_nav_gift, null)
            }
            1 -> {
                // Same destination as mode 0, but the controller is found through the fragment
                // itself rather than its view.
                NavHostFragment.findNavController(fragment).navigate(R.id.action_nav_home_to_nav_gift, null)
            }
            2 -> {
                // Removing the click listener first keeps further taps from issuing a second stop
                // while the service shuts down; the pressed drawable shows the busy state.
                fragment.binding!!.btnVPN.setOnClickListener(null)
                fragment.binding!!.btnVPN.setImageDrawable(
                    fragment.requireView().context.getDrawable(R.drawable.button_pressed),
                )
                fragment.requireView().findViewById<TextView>(R.id.statVPN).text = "断开连接..."
                Core.stopService()
            }
            3 -> {
                // Whole seconds since the epoch are compared with MainActivity.expire; for
                // example, expire 1000 with now 1001 counts as expired, while equal values still
                // pass.
                val now: Long = System.currentTimeMillis() / 1000
                var accessAllowed: Boolean = true

                if (MainActivity.expire < now) {
                    Toast
                        .makeText(
                            fragment.requireContext(),
                            "立即使用点卡，获得免费时长！",
                            Toast.LENGTH_SHORT,
                        ).show()
                    // Clearing the flag skips the connect branch, so an expired account only gets
                    // the toast and the gift screen.
                    accessAllowed = false
                    Navigation.findNavController(fragment.requireView()).navigate(R.id.action_nav_home_to_nav_gift, null)
                }

                if (accessAllowed) {
                    fragment.binding!!.btnVPN.setOnClickListener(null)
                    fragment.binding!!.btnVPN.setImageDrawable(
                        fragment.requireView().context.getDrawable(R.drawable.button_pressed),
                    )

                    // A lambda rather than a stored view, so each use looks the status view up
                    // again.
                    val statusText = { (fragment.requireView().findViewById<TextView>(R.id.statVPN)) }
                    if (MainActivity.paid) {
                        statusText().text = "会员专线路由…"
                        // Paid accounts skip the dialog and wait for the connection in a coroutine
                        // on the main dispatcher.
                        CoroutineScope(Dispatchers.Main)
                            .launch { fragment.awaitConnection() }
                    } else {
                        statusText().text = fragment.getString(R.string.connecting)
                        // One holder is handed to both ShareClickListener and DialogShowListener,
                        // so both work on the same button reference; homeButtonCoroutine takes a
                        // holder of this type.
                        val continueButton = Ref.ObjectRef<Button>()
                        val builder = AlertDialog.Builder(fragment.requireActivity())
                        builder.setTitle("线路选择")
                        builder.setMessage("【继续连接】系统会智能匹配线路。推荐加入会员，可使用更快更稳定的专用会员线路，全球数百服务器自由选择。")
                        builder.setNegativeButton("继续连接", ShareClickListener(continueButton, fragment, 2))
                        builder.setPositiveButton("切换线路", SwitchLineListener(fragment))
                        builder.setOnCancelListener(MemberListener(fragment))
                        builder.setIcon(R.drawable.ic_menu_member_black)
                        val styledDialog = builder.create()
                        styledDialog.setOnShowListener(DialogShowListener(continueButton, styledDialog))
                        styledDialog.show()

                        // getButton is called only after show(), because AlertDialog creates its
                        // buttons when the dialog is shown and returns null before that.
                        var button = styledDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        // With resolveRefs true, resolveAttribute writes the final theme value
                        // into outValue, and its data is used as a colour; the second call
                        // overwrites the first result.
                        var outValue = TypedValue()
                        fragment.requireActivity().theme.resolveAttribute(
                            R.attr.colorPrimaryVariant,
                            outValue,
                            true,
                        )
                        button.setBackgroundColor(outValue.data)
                        fragment.requireActivity().theme.resolveAttribute(
                            R.attr.colorOnPrimary,
                            outValue,
                            true,
                        )
                        button.setTextColor(outValue.data)
                        var params2 = button.layoutParams as ViewGroup.MarginLayoutParams
                        // Layout margins are in pixels; this one and the positive button's left
                        // margin together leave 20 px between the two buttons.
                        params2.rightMargin = 10

                        button = styledDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        outValue = TypedValue()
                        fragment.requireActivity().theme.resolveAttribute(
                            R.attr.colorPrimary,
                            outValue,
                            true,
                        )
                        button.setBackgroundColor(outValue.data)
                        fragment.requireActivity().theme.resolveAttribute(
                            R.attr.colorOnPrimary,
                            outValue,
                            true,
                        )
                        button.setTextColor(outValue.data)
                        params2 = button.layoutParams as ViewGroup.MarginLayoutParams
                        params2.leftMargin = 10

                        val window = styledDialog.window
                        // The window may be null, so it is accessed with ?.; the panel drawable
                        // replaces the dialog's default background.
                        window?.setBackgroundDrawableResource(R.drawable.bg_panel)
                    }
                }
            }
            else -> {
                Navigation.findNavController(fragment.requireView()).navigate(R.id.action_nav_home_to_nav_guide, null)
            }
        }
    }
}

// Keeps the dialog's button disabled while the connection is being set up.
suspend fun homeButtonCoroutine(
    dialogState: Ref.ObjectRef<Button>,
    fragment: HomeFragment,
) {
    // A null element is skipped by ?., so the wait still runs without a button; the button is
    // re-enabled only if awaitConnection returns normally.
    dialogState.element?.isEnabled = false
    fragment.awaitConnection()
    dialogState.element?.isEnabled = true
}
