/*
 * Checks MainActivity's first start, once against the AppServer replacement and once with no
 * server at all. The first test waits until the package URL is set, then checks three things: the
 * token was saved to the PREFERENCES file, the cards, rules, payment methods and notice came
 * through, and the drawer header shows the right text. The second test seeds an address where
 * nothing listens and expects an init error dialog whose button finishes the activity.
 */
package com.zalmefen

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.TextView
import app.net.SvrCtrl
import host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import server.AppServer

class StartTest : AppTestBase() {
    @Test
    fun firstStartKeepsTokenFetchesAndShowsHomeAndHeader() {
        val activity = launch()
        AppHost.waitUntil { MainActivity.pkgUrl == server.base + "static/apk/com.zalmefen.apk" }
        assertTrue(SvrCtrl.userToken.isNotEmpty())
        val prefs = activity.getSharedPreferences("PREFERENCES", Context.MODE_PRIVATE)
        assertEquals(SvrCtrl.userToken, prefs.getString("UserToken", ""))
        // There are two cards because api/init issues the type 1 card and the first
        // api/getallcards adds the daily type 2 card.
        assertEquals(2, MainActivity.cards.size)
        assertEquals(AppServer.RULES, MainActivity.rules)
        // The server's methods appear in order, each followed by a tab.
        assertEquals("支付宝\t微信支付\t银联\t", MainActivity.paymentMethods)
        assertEquals(server.notice, activity.findViewById<TextView>(R.id.note).text.toString())
        openDrawer(activity)
        assertEquals("Zalmefen:v2.2.5", activity.binding.appname.text.toString())
        val deadline = activity.binding.navView.getHeaderView(0).findViewById<TextView>(R.id.deadline)
        // No card has been topped up yet, so the server still reports expire 0 and the header
        // shows the expired text.
        assertEquals("使用期已满，快到卡包找找点卡！", deadline.text.toString())
    }

    @Test
    fun noServerAtFirstStartShowsTheInitErrorDialog() {
        AppHost.freshProcess("http://127.0.0.1:9/")
        val activity = launch()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(shadowOf(dialog).message.startsWith("初始化错误"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        assertTrue(activity.isFinishing)
    }
}
