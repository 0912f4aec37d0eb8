package app.cardshop

import android.app.Dialog
import android.view.View
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// A payment channel's button: asks for the payment URL of the card type with this channel.
class PaymentChannelClickListener(
    private val dialog: Dialog,
    private val channel: Int,
    private val map: Map<String, Any?>,
    private val type: Ref.IntRef,
    private val adapter: MemberCardAdapter,
) : View.OnClickListener {
    override fun onClick(view: View) {
        CoroutineScope(Dispatchers.Main).launch {
            payUrlCoroutine(channel, map, type, dialog, adapter)
            dialog.dismiss()
        }
    }
}
