/*
 * Exercises the card pack screen (nav_gift), where the app user has two cards soon after launch.
 * Tests read rows through the RecyclerView's view holders, tap their topup buttons and wait for
 * the static MainActivity.cards list to shrink. They also check the empty-pack note and its
 * buttons, and that loadCards merges server cards into the local list in the server's order.
 * MainActivity.cards is shared static state that tests edit directly before navigating, so the
 * screen renders their version.
 */
package com.zalmefen

import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.navigation.findNavController
import app.net.SvrCtrl
import com.zalmefen.ui.melmera.MelmeraFragment
import host.AppHost
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import androidx.recyclerview.widget.RecyclerView

class CardPackTest : AppTestBase() {
    private fun openPack(): MainActivity {
        val activity = launch()
        // Both cards must be present before navigating, so the pack renders from the full list.
        AppHost.waitUntil { MainActivity.cards.size == 2 }
        navigate(activity, R.id.nav_gift)
        return activity
    }

    private fun cardView(activity: MainActivity, position: Int) =
        activity.findViewById<RecyclerView>(R.id.cards).findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun cardsAreListedAndUsingOneTopsUpAndRemovesIt() {
        val activity = openPack()
        val card = cardView(activity, 0)
        assertEquals("新手福利", card.findViewById<TextView>(R.id.cardname).text.toString())
        assertEquals("可用时长：1小时", card.findViewById<TextView>(R.id.cardhours).text.toString())
        assertTrue(card.findViewById<TextView>(R.id.cardexpire).text.startsWith("有效期至："))
        card.findViewById<View>(R.id.topup).performClick()
        AppHost.waitUntil { MainActivity.cards.size == 1 }
        val now = System.currentTimeMillis() / 1000
        // A one-hour card moves expire to about now + 3600 seconds. The ±10 s window covers the
        // time between the server's stamp and this check: with now at 1000, any value from 4590 to
        // 4610 passes.
        assertTrue(MainActivity.expire in now + 3590..now + 3610)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("使用成功！使用期至："))
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.cards).adapter!!.itemCount)
    }

    @Test
    fun anExpiredCardToastsAndIsRemoved() {
        val activity = openPack()
        val expired = JSONObject().put("type", 2).put("birth", 1).put("expire", 2).put("hours", 1).put("uid", 1)
        // The entry has the same two keys as real ones, with card holding base64 of a JSON payload
        // whose expire of 2 seconds is long past.
        MainActivity.cards[0] = mapOf("card" to Base64.encodeToString(expired.toString().toByteArray(), Base64.NO_WRAP), "sig" to "0")
        cardView(activity, 0).findViewById<View>(R.id.topup).performClick()
        AppHost.waitUntil { MainActivity.cards.size == 1 }
        assertEquals("点卡已过期", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anEmptyPackShowsTheRulesAndItsButtonsLeadOn() {
        val activity = launch()
        AppHost.waitUntil { MainActivity.cards.size == 2 }
        // Clearing after the startup load makes the pack open empty, showing the rules note.
        MainActivity.cards.clear()
        navigate(activity, R.id.nav_gift)
        val note = activity.findViewById<TextView>(R.id.nocardnote)
        assertEquals(View.VISIBLE, note.visibility)
        assertEquals(MainActivity.rules, note.text.toString())
        val nav = activity.findNavController(R.id.nav_host_fragment_content_main)
        activity.findViewById<View>(R.id.buttons).performClick()
        AppHost.settle()
        assertEquals(R.id.nav_mall, nav.currentDestination!!.id)
        // Back returns to the pack, where the share button can be found.
        activity.onBackPressed()
        AppHost.settle()
        activity.findViewById<View>(R.id.share).performClick()
        AppHost.settle()
        assertEquals(R.id.nav_promo, nav.currentDestination!!.id)
    }

    @Test
    fun remoteCardsMergeAsSignedBlocksInBirthOrder() {
        val activity = launch()
        AppHost.waitUntil { MainActivity.cards.size == 2 && MainActivity.bannerText.isNotEmpty() }
        repeat(2) {
            // The pause of over a second gives each new card a different birth, which, like
            // expire, counts whole seconds.
            Thread.sleep(1100)
            friendEntersOurCode()
        }
        val all = runBlocking {
            JSONObject(SvrCtrl.postJson("api/getallcards", mapOf("utoken" to SvrCtrl.userToken))).getJSONArray("cards")
        }
        // The server lists two startup cards and two friend cards, and their sigs in this order
        // are the expected merge result.
        val sigs = (0 until all.length()).map { all.getJSONObject(it).getString("sig") }
        // The pack holds the first and the third card: the second goes between them, the fourth after them.
        MainActivity.cards.clear()
        listOf(0, 2).map { all.getJSONObject(it) }.forEach { MainActivity.cards.add(mapOf("card" to it.getString("card"), "sig" to it.getString("sig"))) }
        navigate(activity, R.id.nav_gift)
        val fragment = current(activity) as MelmeraFragment
        var inserted = 0
        activity.findViewById<RecyclerView>(R.id.cards).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) { inserted += itemCount }
        })
        // lastCheckCardTime is zeroed before loadCards is called directly. The call returns the
        // time of its next check, which must lie in the future.
        MainActivity.lastCheckCardTime = 0
        val next = runBlocking { fragment.loadCards() }
        AppHost.frames(activity.window.decorView)
        assertEquals(sigs, MainActivity.cards.map { it["sig"] })
        assertTrue(MainActivity.cards.all { it.keys == setOf("card", "sig") })
        assertEquals(4, activity.findViewById<RecyclerView>(R.id.cards).adapter!!.itemCount)
        // Exactly two insertion notifications, one for each missing card, show that rows were
        // inserted rather than the list being reset.
        assertEquals(2, inserted)
        val shown = activity.findViewById<RecyclerView>(R.id.cards).getChildAt(0)
        // The first shown row carries a visible badge after the merge.
        assertEquals(View.VISIBLE, shown.findViewById<View>(R.id.badge).visibility)
        assertTrue(next > System.currentTimeMillis() / 1000)
    }
}
