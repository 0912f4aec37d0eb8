/*
 * Shows the cards held in MainActivity.cards as a one-column list, dropping any that have expired
 * each time the view is built. loadCards fetches the server's card list and merges it into that
 * shared list, notifying the adapter as it inserts, then returns the time of the next fetch. Both
 * the expiry pass and the merge decode each entry's Base64 "card" field into JSON.
 * MainActivity.lastCheckCardTime is updated on resume and when the view is destroyed.
 */
package com.zalmefen.ui.melmera

import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import app.melmera.ActionClickListener
import app.melmera.CardAdapter
import app.melmera.MelmeraViewModel
import com.zalmefen.MainActivity
import com.zalmefen.R
import com.zalmefen.databinding.FragmentMelmeraBinding
import app.net.SvrCtrl as SeedManager
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class MelmeraFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the binding getter throws if loadCards
     * or updateEmptyState runs with no view.
     */
    private var _binding: FragmentMelmeraBinding? = null

    // This property is only valid between onCreateView and
    // onDestroyView.
    private val binding get() = _binding!!

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        // Stored in whole seconds since the epoch, the same unit isExpired and loadCards use.
        MainActivity.lastCheckCardTime = System.currentTimeMillis() / 1000
    }

    override fun onResume() {
        super.onResume()
        MainActivity.lastCheckCardTime = System.currentTimeMillis() / 1000
    }

    fun updateEmptyState() {
        if (MainActivity.cards.isEmpty()) {
            binding.cards.visibility = View.GONE
            binding.nocardnote.visibility = View.VISIBLE
        } else {
            binding.cards.visibility = View.VISIBLE
            binding.nocardnote.visibility = View.GONE
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val melmeraViewModel =
            ViewModelProvider(this).get(MelmeraViewModel::class.java)

        val root = inflater.inflate(R.layout.fragment_melmera, container, false)
        _binding = FragmentMelmeraBinding.bind(root)

        requireActivity()

        // Walks backwards so that removeAt never shifts an index the loop has not reached yet.
        var i = MainActivity.cards.size - 1
        while (i >= 0) {
            // A card also counts as expired when its decoded text is not valid JSON or has no
            // "expire" field, so such entries are removed too.
            if (isExpired(
                    String(
                        Base64.decode(
                            MainActivity.cards[i]["card"].toString(),
                            Base64.DEFAULT
                        )
                    )
                )
            ) {
                MainActivity.cards.removeAt(i)
                binding.cards.adapter?.notifyItemRemoved(i)
                binding.cards.adapter?.notifyItemRangeChanged(i, MainActivity.cards.size - i)
            }
            i--
        }

        // The rules text fills the note that updateEmptyState shows when no cards are left.
        binding.nocardnote.text = MainActivity.rules

        updateEmptyState()

        binding.buttons.setOnClickListener(ActionClickListener(this, 0))
        binding.share.setOnClickListener(ActionClickListener(this, 1))

        binding.cards.layoutManager = GridLayoutManager(requireContext(), 1)
        binding.cards.adapter = CardAdapter(requireContext(), this)

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Returns 0 when the response is empty; otherwise it returns the current epoch seconds plus
     * the server's "interv" value.
     */
    suspend fun loadCards(): Long {
        val response = SeedManager.updateCardList(1)
        if (response == "")
            return 0L
        val jsonResponse = JSONObject(response)
        val remoteCards = jsonResponse.getJSONArray("cards")
        val remoteList = mutableListOf<Map<String, Any?>>()
        for (i in 0 until remoteCards.length()) {

            val remoteCardBlock =
                JSONObject(remoteCards.get(i).toString()).toMap()
            remoteList.add(remoteCardBlock)
        }

        // Sorted-merge walk with i over remote cards and j over local ones; it assumes both lists
        // are ordered by "birth". For example, local births [10, 30] and remote [20] first skip
        // 10, then insert 20 before 30, giving [10, 20, 30].
        var i = 0
        var j = 0
        while ((i < remoteList.size) && (j < MainActivity.cards.size)) {
            val sigCardLocal = MainActivity.cards[j]["sig"]
            val sigCardRemote = JSONObject(remoteList[i]).toMap()["sig"].toString()

            // A remote card whose sig matches the local card at j is skipped, and j stays put so
            // the next remote card is compared with the same local one.
            if (sigCardLocal == sigCardRemote) {
                i++
                continue
            }

            val dcardLocal =
                (String(Base64.decode(MainActivity.cards[j]["card"].toString(), Base64.DEFAULT)))
            val mapCardLocal = JSONObject(dcardLocal).toMap()
            val dcardRemote =
                (String(Base64.decode(JSONObject(remoteList[i]).toMap()["card"].toString(), Base64.DEFAULT)))
            val mapCardRemote = JSONObject(dcardRemote).toMap()

            // Births are parsed as Long; a missing field becomes the text "null" and makes toLong
            // throw.
            if (mapCardRemote["birth"].toString().toLong() < mapCardLocal["birth"].toString().toLong()) {
                MainActivity.cards.add(j, remoteList[i])
                binding.cards.adapter?.notifyItemRangeInserted(j, 1)
                binding.cards.adapter?.notifyItemRangeChanged(j, MainActivity.cards.size - j)
                binding.cards.scrollToPosition(j)
                i++
            }
            // After an insert this steps past the new card, so the displaced local card is
            // compared again.
            j++
        }
        // Let's add new cards at the end of the list.
        if ((i < remoteList.size) && (j == MainActivity.cards.size)) {
            val sizeBegin = MainActivity.cards.size
            MainActivity.cards.addAll(remoteList.subList(i, remoteList.size))
            binding.cards.adapter?.notifyItemRangeInserted(
                sizeBegin,
                MainActivity.cards.size - sizeBegin
            )
            binding.cards.scrollToPosition(MainActivity.cards.size - 1)
        }
        // Read as a number of seconds and added to the current epoch seconds.
        val dinterv = jsonResponse.get("interv").toString().toLong()
        val lastFetchCards = System.currentTimeMillis() / 1000 + dinterv
        return lastFetchCards
    }
    companion object {
        /**
         * Converts the object recursively: nested objects become maps, arrays become lists built
         * through an index-keyed object, and JSONObject.NULL becomes Kotlin null.
         */
        fun JSONObject.toMap(): LinkedHashMap<String, Any?> =
            keys().asSequence().associateWithTo(LinkedHashMap()) {
                var value = get(it)
                if (value is JSONArray) {
                    val array = value
                    value = JSONObject((0 until array.length()).associate { index -> Pair(index.toString(), array[index]) })
                        .toMap().values.toMutableList()
                }
                else if (value is JSONObject) value = value.toMap()
                else if (value == JSONObject.NULL) value = null
                value
            }
        fun isExpired(cardBlockStr: String): Boolean {
            try {
                val expire = JSONObject(cardBlockStr).get("expire").toString().toLong()
                // Expired once the current second reaches the expiry value; with now = 1000 and
                // expire = 1000 this returns true.
                if (System.currentTimeMillis() / 1000 < expire) {
                    return false
                }
            } catch (e: JSONException) {
                // Logs the parse error and falls through, so unreadable cards are reported as
                // expired.
                Timber.tag("com.zalmefen").e(e)
            }
            return true
        }

        const val NO_FLAGS = 0
    }
}
