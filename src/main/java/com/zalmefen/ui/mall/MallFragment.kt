package com.zalmefen.ui.mall

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.c0_2
import androidx.fragment.app.w_2
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cardshop.CardViewModel
import app.cardshop.MemberCardAdapter

import com.zalmefen.MainActivity
import com.zalmefen.R

import contracts.ResultContract

import d.c

import d5.b_2

import handlers.ResultHandler

import org.json.JSONArray
import org.json.JSONObject

class MallFragment : w_2() {

    @JvmField
    var binding: c0_2? = null

    companion object {
        @JvmField
        var products: List<Any?>? = null

        @JvmStatic
        fun jsonToMap(json: JSONObject): LinkedHashMap<String, Any?> {
            val data = LinkedHashMap<String, Any?>()
            json.keys().asSequence().forEach {
                val value = json.get(it)
                data[it] = when (value) {
                    is JSONArray -> {
                        val map = (0 until value.length()).associate { index -> Pair(index.toString(), value.get(index)) }
                        jsonToMap(JSONObject(map)).values.toList()
                    }
                    is JSONObject -> jsonToMap(value)
                    // JSON null becomes Kotlin null instead of the JSONObject.NULL sentinel.
                    JSONObject.NULL -> null
                    else -> value
                }
            }
            return data
        }
    }

    override fun x(inflater: LayoutInflater, group: ViewGroup?): View {
        val cardViewModel = c(this).c(CardViewModel::class.java)

        val inflated = inflater.inflate(R.layout.fragment_mall, group, false)
        val cardList = b_2.y(inflated, R.id.cardlist) as RecyclerView?
            ?: throw NullPointerException(
                "Missing required view with ID: " + inflated.resources.getResourceName(R.id.cardlist)
            )
        val newBinding = c0_2(inflated as LinearLayout, 9, cardList)
        binding = newBinding
        val view = newBinding.f as LinearLayout

        // Requires the fragment to be attached to a context
        L()
        val mLayoutManager = GridLayoutManager()
        (binding!!.g as RecyclerView).layoutManager = mLayoutManager

        val memberCardAdapter = MemberCardAdapter(L(), this)
        (binding!!.g as RecyclerView).adapter = memberCardAdapter

        // Arrays are keyed by index string so the object branch converts nested values too; only
        // the values are kept, as a list.
        val products2 = jsonToMap(JSONObject(MainActivity.cardTypeList))

        val products3 = LinkedHashMap<String, Any?>()
        products2.forEach {
            // Every top-level value must be an object or this cast throws; entries without a
            // "price" key are dropped.
            if ((it.component2() as Map<String, *>).containsKey("price")) {
                products3[it.component1()] = it.component2()
            }
        }
        // Shared through the companion, so it holds the priced entries from the most recent
        // inflation.
        products = products3.values.toList()

        J(ResultHandler(2, this), ResultContract(0))
        return view
    }

    override fun y() {
        H = true
        // Binding is non-null only between x and y; the view is gone after this.
        binding = null
    }
}
