/*
 * Tests the mall screen, which lists card types with prices and, for a chosen card, a dialog of
 * payment channel buttons. openMall waits for paymentMethods to load before navigating, so the
 * dialog has channels to show. channels taps the first card's panel and returns the dialog's
 * button container. A channel click asks the server for a payment URL and either opens it in a
 * browser chooser or, when no usable URL comes back, shows the busy toast.
 */
package com.zalmefen

import android.content.Intent
import android.graphics.Paint
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MallTest : AppTestBase() {
    private fun openMall(): MainActivity {
        val activity = launch()
        AppHost.waitUntil { MainActivity.paymentMethods.isNotEmpty() }
        navigate(activity, R.id.nav_mall)
        return activity
    }

    private fun channels(activity: MainActivity): LinearLayout {
        val list = activity.findViewById<RecyclerView>(R.id.cardlist)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<LinearLayout>(R.id.memberpanel).performClick()
        AppHost.idle()
        return ShadowDialog.getLatestDialog().findViewById(R.id.paymentmethodslayout)
    }

    @Test
    fun pricedCardTypesAreListedAndAChannelOpensItsPaymentUrl() {
        val activity = openMall()
        val list = activity.findViewById<RecyclerView>(R.id.cardlist)
        // Four priced card types are listed.
        assertEquals(4, list.adapter!!.itemCount)
        val card = list.findViewHolderForAdapterPosition(0)!!.itemView
        fun text(id: Int) = card.findViewById<TextView>(id).text.toString()
        assertEquals("会员金卡", text(R.id.membername))
        assertEquals("$160/365天", text(R.id.price))
        // Worked prices: 540 − 160 = 380 saved, and 160 / 365 ≈ 0.438, shown as 0.44 per day.
        assertEquals("原价$540", text(R.id.oldprice))
        assertTrue(card.findViewById<TextView>(R.id.oldprice).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        assertEquals("立省$380", text(R.id.savenow))
        assertEquals("日均$0.44", text(R.id.average))
        val buttons = channels(activity)
        assertEquals(listOf("支付宝", "微信支付", "银联"), (0 until buttons.childCount).map { (buttons.getChildAt(it) as Button).text.toString() })
        buttons.getChildAt(0).performClick()
        AppHost.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        val url = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.data.toString()
        // The payment URL points at localhost, so it is opened outside the app, and its url report
        // then reaches the server.
        assertTrue(url.startsWith("http://localhost:"))
        AppHost.waitUntil { server.reports.contains("urlrprt $url") }
    }

    @Test
    fun aReplyWithoutAPaymentUrlOrAnEmptyOneShowsTheBusyToast() {
        val activity = openMall()
        // Channel 2 is busy: its reply has no URL. Once withdrawn, the server answers it with an error.
        for (withdrawn in listOf(false, true)) {
            if (withdrawn) server.paymentMethods.removeAt(2)
            // The reset drops the previous round's toast, so the wait only sees the toast from
            // this click.
            ShadowToast.reset()
            channels(activity).getChildAt(2).performClick()
            AppHost.waitUntil { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("抱歉，线路繁忙，请尝试其他支付方式。", ShadowToast.getTextOfLatestToast())
        }
        // Neither reply started an activity, so no payment page was opened.
        assertEquals(null, shadowOf(activity).peekNextStartedActivity())
    }
}
