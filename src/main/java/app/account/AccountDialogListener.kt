/*
 * Builds and shows one of three account dialogs when the bound view is clicked, picking the layout
 * from the kind code given at construction. Each branch runs the same steps: it creates a
 * title-less Dialog on the activity, inflates its layout, makes the window background transparent,
 * attaches a DialogButtonListener to the dialog's action button, shows the dialog, then widens it.
 * The listener receives the dialog itself plus a code (0, 1 or 2), so it can act on the right form
 * and dismiss it.
 */
package app.account

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import com.zalmefen.MainActivity
import com.zalmefen.R

// Opens the register (0), login (1) or promo code (other) dialog.
class AccountDialogListener(private val activity: MainActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val registerDialog = Dialog(activity)
                // The title feature must be requested before setContentView, or Android throws.
                registerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                registerDialog.setContentView(R.layout.fragment_register)
                registerDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val registerButton: Button = registerDialog.findViewById<View>(R.id.register) as Button
                registerButton.setOnClickListener(DialogButtonListener(registerDialog, 0, activity))
                registerDialog.show()
                // Width is set after show() to 90% of the screen width, e.g. 1080 px gives 972 px,
                // and the height wraps the content.
                registerDialog.window?.setLayout((activity.resources.displayMetrics.widthPixels * 0.9).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
            }
            1 -> {
                val loginDialog = Dialog(activity)
                loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                loginDialog.setContentView(R.layout.fragment_login)
                loginDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val loginButton: Button = loginDialog.findViewById<View>(R.id.login) as Button
                loginButton.setOnClickListener(DialogButtonListener(loginDialog, 1, activity))
                loginDialog.show()
                loginDialog.window?.setLayout((activity.resources.displayMetrics.widthPixels * 0.9).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
            }
            else -> {
                val promocodeDialog = Dialog(activity)
                promocodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                promocodeDialog.setContentView(R.layout.fragment_promocode)
                promocodeDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // Any kind other than 0 or 1 lands here, and the action listener always receives
                // code 2 for it.
                val okButton = promocodeDialog.findViewById<Button>(R.id.ok)
                okButton.setOnClickListener(DialogButtonListener(promocodeDialog, 2, activity))
                promocodeDialog.show()
                promocodeDialog.window?.setLayout((activity.resources.displayMetrics.widthPixels * 0.9).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
            }
        }
    }
}
