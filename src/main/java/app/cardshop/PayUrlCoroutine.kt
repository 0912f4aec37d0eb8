/*
 * Requests a payment URL for a product map and opens it through MainActivity, or shows a toast
 * when the server returns nothing.
 */
package app.cardshop

import android.app.Dialog
import android.widget.Toast

import com.zalmefen.MainActivity

import kotlin.jvm.internal.Ref

import java.net.URL

suspend fun payUrlCoroutine(
    payType: Int,
    map: Map<String, Any?>,
    type: Ref.IntRef,
    dialog: Dialog,
    mAdapter: MemberCardAdapter
) {
    val mAmount = map["price"] as Int
    val mHours = map["hours"] as Int
    // The card type is read from the box at call time.
    val responseData = mAdapter.fetchPayUrl(payType, mAmount, type.element, mHours)
    if (responseData != "") {
        val url = URL(responseData)
        // Finds the hosting activity from the dialog's context.
        val activity = with(MemberCardAdapter.Extension) { dialog.context.findActivity() } as MainActivity
        activity.openDownloadUrl(url)
    } else {
        Toast.makeText(dialog.context, "抱歉，线路繁忙，请尝试其他支付方式。", Toast.LENGTH_LONG)
            .show()
    }
}
