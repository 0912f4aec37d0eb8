package app.melmera

import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// The use button of a card: tops the account up with the card at position.
class CardClickListener(
    private val holder: CardViewHolder,
    private val position: Int,
    private val adapter: CardAdapter,
) : View.OnClickListener {
    override fun onClick(view: View) {
        CoroutineScope(Dispatchers.Main).launch {
            CardTopUpTask(position, adapter, holder).topUp()
        }
    }
}
