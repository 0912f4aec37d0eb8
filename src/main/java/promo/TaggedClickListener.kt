package promo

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
import d.e_2
import d.i_2
import n4.d_2
import n4.j_2
import n4.t_2

/**
 * kind picks the branch, and target must have the type that branch casts to, or onClick throws
 * ClassCastException.
 */
class TaggedClickListener(
    val kind: Int,
    val target: Any,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            TAG_CLEAR -> {
                val ci = target as d_2
                val input = ci.i
                // With no input nothing happens, so ci.q() runs only after a clear.
                if (input != null) {
                    input.text?.clear()
                    ci.q()
                }
            }
            TAG_ACTION -> (target as j_2).u()
            TAG_INVITE_CODE -> {
                val f = target as PromoFragment
                val dlgTvInviteCode = TextView(f.L()).apply {
                    text = f.o(R.string.invatation)
                    textSize = 18f
                    val tv = TypedValue()
                    f.L().theme.resolveAttribute(
                        R.attr.colorSecondaryVariant,
                        tv,
                        true
                    )
                    setBackgroundColor(tv.data)
                    gravity = Gravity.CENTER
                }
                // The same sentence goes to both button listeners, so copying and sharing give
                // identical text built from MainActivity.pkgUrl and promoCode.
                val sentence = f.n()
                    .getString(
                        R.string.invatation_sentence, MainActivity.pkgUrl,
                        MainActivity.promoCode
                    )
                val builder = i_2(f.L())
                val params = builder.f as e_2
                params.f = dlgTvInviteCode
                params.g = sentence
                params.l = false
                // One button copies the invitation text, the other shares it
                params.j = "复制邀请语"
                params.k = ShareClickListener(sentence, f, 0)
                params.h = "立即分享"
                params.i = ShareClickListener(f, sentence)
                val dlg = builder.a()
                dlg.show()
                // This v hides the clicked-view parameter; each resolveAttribute call refills it
                // before its data is read.
                val v = TypedValue()
                // The parent of this view is cast to LinearLayout, which must have at least two
                // children; the row is centred and the child at index 1 hidden.
                dlg.m(-2).apply {
                    f.L().theme.resolveAttribute(
                        R.attr.colorPrimary, v,  true)
                    setBackgroundColor(v.data)
                    f.L().theme.resolveAttribute(
                        R.attr.colorOnPrimary, v,  true)
                    setTextColor(v.data)
                    // The cast needs margin layout params; 10 is in pixels, not dp.
                    val lp = layoutParams as ViewGroup.MarginLayoutParams
                    lp.rightMargin = 10
                }.parent.apply {
                    (this as LinearLayout).gravity = Gravity.CENTER
                    (this as LinearLayout).getChildAt(1).visibility = View.GONE
                }
                dlg.m(-1).apply {
                    f.L().theme.resolveAttribute(
                        R.attr.colorPrimary, v,  true)
                    setBackgroundColor(v.data)
                    f.L().theme.resolveAttribute(
                        R.attr.colorOnPrimary, v,  true)
                    setTextColor(v.data)
                    val lp = layoutParams as ViewGroup.MarginLayoutParams
                    lp.leftMargin = 10
                }
                dlg.window?.setBackgroundDrawableResource(R.drawable.bg_panel)
            }
            else -> {
                // Toggles between hidden and visible password, keeping the cursor position
                val toggle = target as t_2
                // Any kind other than 0, 1 or 2 reaches this branch.
                val editText = toggle.f
                if (editText != null) {
                    val selectionEnd = editText.selectionEnd
                    if (toggle.f != null && toggle.f.transformationMethod is PasswordTransformationMethod) {
                        toggle.f.transformationMethod = null
                    } else {
                        toggle.f.transformationMethod = PasswordTransformationMethod.getInstance()
                    }
                    // selectionEnd is negative when the field has no selection, and setSelection
                    // would throw on it.
                    if (selectionEnd >= 0) {
                        toggle.f.setSelection(selectionEnd)
                    }
                    toggle.q()
                }
            }
        }
    }

    /**
     * Values for kind; the password toggle has no constant and takes every other value.
     */
    companion object {
        private const val TAG_INVITE_CODE = 0
        private const val TAG_CLEAR = 1
        private const val TAG_ACTION = 2
    }
}
