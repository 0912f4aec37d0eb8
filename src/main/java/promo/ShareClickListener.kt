package promo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.Toast
import app.home.homeButtonCoroutine
import com.zalmefen.ui.home.HomeFragment
import com.zalmefen.ui.promo.PromoFragment
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A dialog button: with a home fragment it goes on connecting (kind 2); with an invite sentence it
 * copies it (kind 0), or, built from the fragment and the sentence, shares it.
 */
class ShareClickListener private constructor(
    private val kind: Int,
    private val sentence: String,
    private val button: Ref.ObjectRef<Button>?,
    private val homeFragment: HomeFragment?,
    private val promoFragment: PromoFragment?,
) : DialogInterface.OnClickListener {
    constructor(button: Ref.ObjectRef<Button>, fragment: HomeFragment, kind: Int) : this(kind, "", button, fragment, null)

    constructor(sentence: String, fragment: PromoFragment, kind: Int) : this(kind, sentence, null, null, fragment)

    constructor(fragment: PromoFragment, sentence: String) : this(KIND_SHARE, sentence, null, null, fragment)

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            KIND_COPY -> {
                val context = promoFragment!!.requireContext()
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("invitation", sentence))
                Toast.makeText(context, "邀请语已复制", Toast.LENGTH_SHORT).show()
            }
            KIND_CONNECT -> CoroutineScope(Dispatchers.Main).launch { homeButtonCoroutine(button!!, homeFragment!!) }
            else -> {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, sentence)
                promoFragment!!.startActivity(Intent.createChooser(send, "分享到"))
            }
        }
    }

    companion object {
        private const val KIND_COPY = 0
        private const val KIND_CONNECT = 2
        private const val KIND_SHARE = 1
    }
}
