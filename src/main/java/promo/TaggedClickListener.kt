/*
 * Serves as one click listener for several controls, choosing its action from kind and casting
 * target to the type that action needs. Kind 1 clears a TextInputLayout's text, kind 2 opens an
 * AutoCompleteTextView's dropdown, kind 0 builds and styles an invitation dialog for a
 * PromoFragment, and any other kind toggles password masking on a TextInputLayout. Nothing is kept
 * between clicks: each onClick reads its target afresh, and a target of the wrong type fails with
 * a ClassCastException only when the view is clicked.
 */
package promo

import android.content.DialogInterface
import android.text.method.PasswordTransformationMethod
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zalmefen.MainActivity
import com.zalmefen.R
import com.zalmefen.ui.promo.PromoFragment
import android.widget.AutoCompleteTextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout

class TaggedClickListener(
    val kind: Int,
    val target: Any,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            TAG_CLEAR -> {
                val ci = target as TextInputLayout
                val input = ci.editText
                // With no input nothing happens, so ci.refreshEndIconDrawableState() runs only after a clear.
                if (input != null) {
                    input.text?.clear()
                    ci.refreshEndIconDrawableState()
                }
            }
            // The dropdown is opened on every click, whatever text the field holds.
            TAG_ACTION -> (target as AutoCompleteTextView).showDropDown()
            TAG_INVITE_CODE -> {
                val f = target as PromoFragment
                // The custom title is a plain centered TextView whose background color comes from
                // the theme attribute colorSecondaryVariant, resolved into a TypedValue with
                // references followed.
                val dlgTvInviteCode = TextView(f.requireContext()).apply {
                    text = f.getString(R.string.invatation)
                    textSize = 18f
                    val tv = TypedValue()
                    f.requireContext().theme.resolveAttribute(
                        R.attr.colorSecondaryVariant,
                        tv,
                        true
                    )
                    setBackgroundColor(tv.data)
                    gravity = Gravity.CENTER
                }
                // The same sentence goes to both button listeners, so copying and sharing give
                // identical text built from MainActivity.pkgUrl and bannerText.
                val sentence = f.resources
                    .getString(
                        R.string.invatation_sentence, MainActivity.pkgUrl,
                        MainActivity.bannerText
                    )
                val builder = AlertDialog.Builder(f.requireContext())
                builder.setCustomTitle(dlgTvInviteCode)
                builder.setMessage(sentence)
                builder.setCancelable(false)
                // One button copies the invitation text, the other shares it
                builder.setNegativeButton("复制邀请语", ShareClickListener(sentence, f, 0))
                builder.setPositiveButton("立即分享", ShareClickListener(f, sentence))
                // An AlertDialog creates its buttons only in show(), so the getButton calls below
                // would return null if they ran before it.
                val dlg = builder.create()
                dlg.show()
                // One TypedValue is reused for every lookup, and each resolveAttribute overwrites
                // v.data, so each color is applied before the next lookup replaces it.
                val v = TypedValue()
                dlg.getButton(DialogInterface.BUTTON_NEGATIVE).apply {
                    f.requireContext().theme.resolveAttribute(
                        R.attr.colorPrimary, v,  true)
                    setBackgroundColor(v.data)
                    f.requireContext().theme.resolveAttribute(
                        R.attr.colorOnPrimary, v,  true)
                    setTextColor(v.data)
                    val lp = layoutParams as ViewGroup.MarginLayoutParams
                    // The 10 is in pixels, not dp, so the gap between the two buttons changes with
                    // screen density.
                    lp.rightMargin = 10
                }.parent.apply {
                    (this as LinearLayout).gravity = Gravity.CENTER
                    // The button row's contents are centered and its child at index 1 is hidden,
                    // which leaves the two styled buttons next to each other.
                    getChildAt(1).visibility = View.GONE
                }
                dlg.getButton(DialogInterface.BUTTON_POSITIVE).apply {
                    f.requireContext().theme.resolveAttribute(
                        R.attr.colorPrimary, v,  true)
                    setBackgroundColor(v.data)
                    f.requireContext().theme.resolveAttribute(
                        R.attr.colorOnPrimary, v,  true)
                    setTextColor(v.data)
                    val lp = layoutParams as ViewGroup.MarginLayoutParams
                    // This mirrors the negative button's right margin, so the two buttons end up
                    // 20 pixels apart.
                    lp.leftMargin = 10
                }
                // The window background is replaced after show(), so the dialog is drawn on
                // bg_panel.
                dlg.window?.setBackgroundDrawableResource(R.drawable.bg_panel)
            }
            else -> {
                // Toggles between hidden and visible password, keeping the cursor position
                val toggle = target as TextInputLayout
                val editText = toggle.editText
                if (editText != null) {
                    // selectionEnd is -1 when the field has no cursor, and the check below skips
                    // restoring it in that case.
                    val selectionEnd = editText.selectionEnd
                    if (editText.transformationMethod is PasswordTransformationMethod) {
                        editText.transformationMethod = null
                    } else {
                        editText.transformationMethod = PasswordTransformationMethod.getInstance()
                    }
                    if (selectionEnd >= 0) {
                        editText.setSelection(selectionEnd)
                    }
                    // The end icon is refreshed so that its drawn state follows the new masking.
                    toggle.refreshEndIconDrawableState()
                }
            }
        }
    }

    /**
     * These constants are private, so callers pass the raw numbers, and any value other than 0, 1
     * or 2, such as 3, falls through to the password toggle.
     */
    companion object {
        private const val TAG_INVITE_CODE = 0
        private const val TAG_CLEAR = 1
        private const val TAG_ACTION = 2
    }
}
