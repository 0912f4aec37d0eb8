/*
 * Inflates the mall screen, binds its RecyclerView to a one-column grid backed by a
 * MemberCardAdapter, and builds the shared product list from MainActivity.cardTypeList. The JSON
 * is converted by jsonToMap into nested maps and lists. onCreateView keeps only the entries whose
 * value has a "price" key and stores those values in the companion field products, which stays
 * null until a view is first created. binding is set in onCreateView and cleared in onDestroyView.
 */
package com.zalmefen.ui.mall

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cardshop.CardViewModel
import app.cardshop.MemberCardAdapter

import com.zalmefen.MainActivity
import com.zalmefen.R

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import com.zalmefen.databinding.FragmentMallBinding

import androidx.viewbinding.ViewBindings

import handlers.ResultHandler

import org.json.JSONArray
import org.json.JSONObject

class MallFragment : Fragment() {

    @JvmField
    var binding: FragmentMallBinding? = null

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
                        // An array is re-keyed by index and sent back through jsonToMap so its
                        // nested elements are converted too; [1,{"a":2}] becomes
                        // {"0":1,"1":{"a":2}} and then [1, {a=2}].
                        val map = (0 until value.length()).associate { index -> Pair(index.toString(), value.get(index)) }
                        jsonToMap(JSONObject(map)).values.toList()
                    }
                    is JSONObject -> jsonToMap(value)
                    JSONObject.NULL -> null
                    else -> value
                }
            }
            return data
        }
    }

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, savedInstanceState: Bundle?): View {
        val cardViewModel = ViewModelProvider(this).get(CardViewModel::class.java)

        val inflated = inflater.inflate(R.layout.fragment_mall, group, false)
        val cardList = ViewBindings.findChildViewById<RecyclerView>(inflated, R.id.cardlist)
            ?: throw NullPointerException(
                "Missing required view with ID: " + inflated.resources.getResourceName(R.id.cardlist)
            )
        // The binding is built by hand, so the layout root must be a LinearLayout or this cast
        // throws.
        val newBinding = FragmentMallBinding(inflated as LinearLayout, cardList)
        binding = newBinding
        val view = newBinding.root

        // Requires the fragment to be attached to a context
        requireContext()
        val mLayoutManager = GridLayoutManager(requireContext(), 1)
        binding!!.cardlist.layoutManager = mLayoutManager

        val memberCardAdapter = MemberCardAdapter(requireContext(), this)
        binding!!.cardlist.adapter = memberCardAdapter

        val cardTypes = jsonToMap(JSONObject(MainActivity.cardTypeList))

        val pricedCardTypes = LinkedHashMap<String, Any?>()
        cardTypes.forEach {
            // Every top-level value must be a JSON object; a value converted to a List or a scalar
            // fails this cast.
            if ((it.component2() as Map<String, *>).containsKey("price")) {
                pricedCardTypes[it.component1()] = it.component2()
            }
        }
        // Replaced on every view creation, keeping the order in which jsonToMap stored the keys.
        products = pricedCardTypes.values.toList()

        // Registration happens while the view is created, before the fragment is started, which
        // registerForActivityResult requires.
        registerForActivityResult(StartActivityForResult(), ResultHandler(2, this))
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Binding is non-null only between onCreateView and onDestroyView; the view is gone after this.
        binding = null
    }
}
