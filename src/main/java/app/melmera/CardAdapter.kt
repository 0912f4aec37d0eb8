/*
 * Binds the shared MainActivity.cards list to a RecyclerView, one card per row. Each entry's
 * "card" value is Base64 text of a JSON object with hours, expire, uid, type and birth fields;
 * binding decodes and parses it, fills the texts, picks a background by type, shows a badge for
 * cards newer than the last check, and wires the top-up button. Because the adapter reads the
 * shared list directly, whoever removes an entry must notify the adapter, as CardTopUpTask does.
 */
package app.melmera

import android.content.Context
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.zalmefen.MainActivity
import com.zalmefen.R
import com.zalmefen.ui.melmera.MelmeraFragment
import logging.Logger2
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * context may be null, but CardTopUpTask casts it to MainActivity when a top-up succeeds.
 */
class CardAdapter(
    val context: Context?,
    val fragment: MelmeraFragment,
) : RecyclerView.Adapter<CardViewHolder>() {

    override fun getItemCount(): Int {
        return MainActivity.cards.size
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        val renew = Base64.decode(MainActivity.cards[position]["card"].toString(), Base64.DEFAULT).toString(Charsets.UTF_8)
        Logger2.tag("com.zalmefen")
        Logger2.log(renew)
        val renewJson: JSONObject
        try {
            renewJson = JSONObject(renew)
        } catch (e: JSONException) {
            Logger2.tag("com.zalmefen")
            Logger2.error(e)
            // Returning early leaves a recycled holder showing whatever an earlier binding set.
            return
        }
        Logger2.tag("com.zalmefen")
        Logger2.log(renewJson["expire"].toString())
        Logger2.tag("com.zalmefen")
        Logger2.log(renewJson["hours"].toString())
        Logger2.tag("com.zalmefen")
        Logger2.log(renewJson["uid"].toString())
        // Whole days use integer division, so 50 hours shows as 2天 and 23 hours as 23小时; the cast
        // needs hours to parse as an Int.
        holder.hoursText.text  = "可用时长：${if (renewJson["hours"] as Int >= 24) "${(renewJson["hours"] as Int)/24}天" else "${renewJson["hours"]}小时"}"
        // expire is in seconds since the epoch; formatExpireTime scales it to milliseconds.
        holder.expireText.text = "有效期至：${formatExpireTime(renewJson["expire"].toString().toLong())}"
        // The card type list is keyed by the type as a string; a type missing from it makes the !!
        // throw.
        holder.nameText.text = (jsonToMap(JSONObject(MainActivity.cardTypeList)).get(renewJson["type"].toString())!! as Map<*, *>)["name"].toString()
        // Types 3 and 4 share a background, as do 7 and 8; any other integer uses bg_panel, and a
        // non-integer type throws.
        when (renewJson["type"].toString().toInt()) {
            1-> holder.cardBackground.background = holder.itemView.context.getDrawable(R.drawable.bg_newguygift)
            2-> holder.cardBackground.background = holder.itemView.context.getDrawable(R.drawable.bg_everydaygift)
            3,4-> holder.cardBackground.background = holder.itemView.context.getDrawable(R.drawable.bg_invitation)
            5-> holder.cardBackground.background = holder.itemView.context.getDrawable(R.drawable.bg_goldenpanel)
            6-> holder.cardBackground.background = holder.itemView.context.getDrawable(R.drawable.bg_silverpanel)
            7,8-> holder.cardBackground.background = holder.itemView.context.getDrawable(R.drawable.bg_bronzpanel)
            9-> holder.cardBackground.background = holder.itemView.context.getDrawable(R.drawable.bg_bluepanel)
            else-> holder.cardBackground.background = holder.itemView.context.getDrawable(R.drawable.bg_panel)
        }
        // Both branches set visibility because holders are reused; the badge shows only when birth
        // is strictly later than lastCheckCardTime.
        if (MainActivity.lastCheckCardTime < renewJson["birth"].toString().toLong()){
            holder.badge.visibility = View.VISIBLE
        }else{
            holder.badge.visibility = View.GONE
        }
        // The listener keeps the bind-time position, which is why removals rebind the following
        // rows.
        holder.topUpButton.setOnClickListener(CardClickListener(holder,position, this))
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): CardViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_card, parent, false)
        return CardViewHolder(view)
    }

    companion object {
        /**
         * For example, expire 86400 gives 1970/01/02 00:00:00 when the default time zone is UTC.
         */
        fun formatExpireTime(expire: Long): String {
            val calendar = Calendar.getInstance(Locale.ENGLISH)
            calendar.timeInMillis = expire * 1000
            calendar.timeZone = TimeZone.getDefault()
            return android.text.format.DateFormat.format("yyyy/MM/dd HH:mm:ss", calendar).toString()
        }
    }
     /**
      * Key order is kept, nested objects become maps, arrays become lists and JSONObject.NULL
      * becomes null.
      */
     fun jsonToMap(t: JSONObject): LinkedHashMap<String, *>
            = t.keys().asSequence().associateWithTo(LinkedHashMap<String, Any?>()) {
        when (val value = t.get(it)) {
            // arrays become an index-keyed object first, then the list of its converted values
            is JSONArray -> jsonToMap(JSONObject((0 until value.length()).associate { index -> index.toString() to value.get(index) })).values.toMutableList()
            is JSONObject -> jsonToMap(value)
            JSONObject.NULL -> null
            else -> value
        }
    }
}
