/*
 * Redeems the card at a list position: a card that isExpired does not reject is posted to the
 * server with its signature and the user token, and the returned expiry and paid flag are stored
 * in MainActivity and shared preferences. Either way a toast reports the outcome, and the card is
 * removed from the shared list with the adapter notified.
 */
package app.melmera

import android.content.Context
import android.util.Base64
import android.widget.Toast
import app.net.SvrCtrl as SeedManager
import com.zalmefen.MainActivity
import com.zalmefen.R
import com.zalmefen.ui.melmera.MelmeraFragment
import org.json.JSONException
import org.json.JSONObject

class CardTopUpTask(
    private val position: Int,
    private val adapter: CardAdapter,
    private val holder: CardViewHolder
) {
    suspend fun topUp(){
        val card = Base64.decode(MainActivity.cards[position]["card"].toString(), Base64.DEFAULT).toString(Charsets.UTF_8)
        val message  =
        if (!MelmeraFragment.isExpired(card)) {
            val cardData = MainActivity.cards[position]["card"].toString()
            val sigData = MainActivity.cards[position]["sig"].toString()
            val reply = SeedManager.postJson(
                SeedManager.buildPath("api", "topup"),
                mapOf(
                    "utoken" to SeedManager.userToken,
                    "card" to cardData,
                    "sig" to sigData
                )
            )
            // A reply that fails to parse is ignored, so the toast shows the previously stored
            // expiry.
            try {
                MainActivity.jsonHelper.setExpireTime(
                    JSONObject(reply)["expire"].toString().toLong()
                )
                val activity = adapter.context as MainActivity
                activity.getSharedPreferences(activity.prefsName, Context.MODE_PRIVATE).edit()
                    .putLong("Expire", MainActivity.expire).apply()
                MainActivity.paid = JSONObject(reply)["paid"] as Boolean
            } catch (_: JSONException) {
            }
            holder.itemView.context.getString(R.string.newexp, CardAdapter.formatExpireTime(MainActivity.expire))
        }else{
            "点卡已过期"
        }

        Toast.makeText(
            holder.itemView.context,
            message,
            Toast.LENGTH_SHORT
        ).show()
        // The card is removed in both branches, even when the reply could not be parsed.
        MainActivity.cards.removeAt(position)
        adapter.notifyItemRemoved(position)
        // Rebinding the rows after the removed one gives their click listeners their new
        // positions.
        adapter.notifyItemRangeChanged(position, MainActivity.cards.size - position)
        adapter.fragment.updateEmptyState()
    }
}
