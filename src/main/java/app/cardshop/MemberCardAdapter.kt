/*
 * Binds member-card rows from the shared product list, choosing a panel style and card-type code
 * from each product's hours. It formats price, savings and a per-day average with the default
 * locale's currency symbol, and attaches a mode-0 CardClickListener. The adapter also fetches a
 * payment URL by posting card details to the server. It turns the JSON reply into plain maps and
 * lists through recursive conversion.
 */
package app.cardshop

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

import com.zalmefen.R
import com.zalmefen.ui.mall.MallFragment

import app.net.SvrCtrl as SeedManager

import kotlin.jvm.internal.Ref

import logging.Logger2

import org.json.JSONArray
import org.json.JSONObject

import java.util.Currency
import java.util.LinkedHashMap
import java.util.Locale

/**
 * Rows are read straight from the static MallFragment.products, so the count and the bindings
 * follow that list.
 */
class MemberCardAdapter(val context: Context, fragment: MallFragment) : RecyclerView.Adapter<MemberCardViewHolder>() {
    /**
     * A null product list is treated as empty.
     */
    override fun getItemCount(): Int {
        return MallFragment.products?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberCardViewHolder {
        return MemberCardViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.fragment_membercard, parent, false ))
    }

    @SuppressLint("WrongConstant")
    override fun onBindViewHolder(holder: MemberCardViewHolder, i: Int) {
        // Strike-through marks the original price.
        holder.oldPrice.paintFlags = holder.oldPrice.paintFlags or (Paint.STRIKE_THRU_TEXT_FLAG)
        val localCurrency = Currency.getInstance(Locale.getDefault())
        val symbol = localCurrency.symbol
        val map = MallFragment.products!![i] as Map<String, Any?>
        val cardType = Ref.IntRef()
        // Thresholds are in hours: 8640 (twelve 30-day months) gives type 5, 4320 gives 6, 2160
        // gives 7, and anything lower gives 8 with the bronze panel too.
        when {
            (map["hours"] as Int >= 30 * 24 * 12) -> {
                holder.background.background = holder.itemView.context.getDrawable(R.drawable.bg_goldenpanel)
                cardType.element = 5
            }
            (map["hours"] as Int >= 30 * 24 * 6) -> {
                holder.background.background = holder.itemView.context.getDrawable(R.drawable.bg_silverpanel)
                cardType.element = 6
            }
            (map["hours"] as Int >= 30 * 24 * 3) -> {
                holder.background.background = holder.itemView.context.getDrawable(R.drawable.bg_bronzpanel)
                cardType.element = 7
            }
            else -> {
                holder.background.background = holder.itemView.context.getDrawable(R.drawable.bg_bronzpanel)
                cardType.element = 8
            }
        }
        val name = map["name"] as String
        holder.name.text = name
        // E.g. price 30 and hours 720 give the symbol, then "30/30", then the day unit; the day
        // count uses integer division, so 740 hours also shows 30.
        val price = "$symbol${map["price"] as Int}/${(map["hours"] as Int) / 24}天"
        holder.price.text = price
        val oldPrice = "原价$symbol${map["oprice"]}"
        holder.oldPrice.text = oldPrice
        // Savings are oprice minus price, e.g. 50 − 30 = 20.
        val saveNow = holder.itemView.context.getString(R.string.savenow, symbol, (map["oprice"] as Int) - (map["price"] as Int))
        holder.saveText.text = saveNow
        // Average price per day: 24.0 × 30 / 720 = 1.0.
        val average = holder.itemView.context.getString(R.string.average, symbol, (24.0 * (map["price"] as Int) / (map["hours"] as Int)))
        holder.average.text = average
        holder.background.setOnClickListener(CardClickListener(this, map,cardType, 0))
    }

    /**
     * Builds the map recursively: objects become nested LinkedHashMaps, arrays become lists of
     * converted elements, and JSONObject.NULL becomes null.
     */
    fun jsonToMap(json: JSONObject): LinkedHashMap<String, Any?> {
        val map: LinkedHashMap<String, Any?> = LinkedHashMap()
        for (key in json.keys().asSequence()) {
            var value = json[key]
            if (value is JSONArray) {
                val array = value
                // Arrays are turned into an object keyed "0", "1", …, converted through this same
                // method, and then reduced to its values list.
                value = JSONObject((0 until array.length()).associate { it.toString() to array.get(it) })
                value = jsonToMap(value)
                value = value.values.toList()
            } else if (value is JSONObject) {
                value = jsonToMap(value)
            } else if (value == JSONObject.NULL) {
                value = null
            }
            map[key] = value
        }
        return map
    }

    /**
     * Sends the channel, amount, card type, hours and the current user token, and returns the
     * reply's "paymenturl", or "" on failure.
     */
    suspend fun fetchPayUrl(channel: Int, amount: Int, cardType: Int, time: Int): String {
        val map = mapOf<String, Any>(
            "utoken" to SeedManager.userToken,
            "channel" to channel,
            "amount" to amount,
            "cardtype" to cardType,
            "hours" to time
        )
        val logger = Logger2.instance
        logger.setTag("com.zalmefen")
        // The user token is left out of the log
        logger.log(JSONObject(map - "utoken").toString())
        // An empty reply is treated as failure; a non-empty one that is not JSON makes the
        // JSONObject constructor throw.
        val responseData = SeedManager.postJson(SeedManager.buildPath("api", "getpaymenturl"), map)
        if (responseData != "") {
            val jsonObject = JSONObject(responseData)
            val data = jsonToMap(jsonObject)
            // A reply with no "paymenturl", or a null one, gives "" like an empty reply.
            return data["paymenturl"]?.toString() ?: ""
        }
        return ""
    }

    companion object Extension {
        /**
         * Unwraps ContextWrapper layers recursively until an Activity is found, returning null
         * when a non-wrapper context is reached.
         */
        fun Context.findActivity(): Activity? = when (this) {
            is Activity -> this
            is ContextWrapper -> baseContext.findActivity()
            else -> null
        }
    }
}
