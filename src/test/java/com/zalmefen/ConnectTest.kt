/*
 * Drives the VPN button through the account states the server can give the user: no time, member,
 * and holding only type 1 cards. Account time is set up by using server-issued cards through
 * api/topup and then reloading user info. A member is made by registering, having the server grant
 * a card of type 8 and using it. Each test presses btnVPN, then checks the status text,
 * VpnServices.state, the line-choice dialog or the navigation, and the reports the server
 * received.
 */
package com.zalmefen

import android.content.DialogInterface
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController
import app.account.loadUserInfo
import app.net.SvrCtrl
import com.github.shadowsocks.Core
import host.AppHost
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import status.ConnectionState
import vpn.VpnServices

class ConnectTest : AppTestBase() {
    private fun status(activity: MainActivity) = activity.findViewById<TextView>(R.id.statVPN).text.toString()

    private fun press(activity: MainActivity) {
        activity.findViewById<ImageView>(R.id.btnVPN).performClick()
        AppHost.settle()
    }

    // Uses the app user's cards of the given types through api/topup, then reloads the account.
    private fun topUp(vararg types: Int) = runBlocking {
        val cards = JSONObject(SvrCtrl.postJson("api/getallcards", mapOf("utoken" to SvrCtrl.userToken))).getJSONArray("cards")
        for (i in 0 until cards.length()) {
            val block = cards.getJSONObject(i)
            // The card field is base64 of a JSON payload. Its type picks which cards get used, so
            // topUp(1) leaves the other types in the pack.
            val type = JSONObject(String(java.util.Base64.getDecoder().decode(block.getString("card")))).getInt("type")
            if (type in types) {
                SvrCtrl.postJson("api/topup", mapOf("utoken" to SvrCtrl.userToken, "card" to block["card"], "sig" to block["sig"]))
            }
        }
        // The reload brings the app's account fields up to the new expire before the button is
        // pressed.
        loadUserInfo()
    }

    private fun member(activity: MainActivity) {
        runBlocking { SvrCtrl.postJson("api/register", mapOf("utoken" to SvrCtrl.userToken, "uname" to "payer", "pwd" to "pw")) }
        // The grant needs the registered name, hence the api/register call first; 8 matches the
        // type that topUp(8) then uses.
        server.grantMemberCard(server.user("payer")!!, 8)
        topUp(8)
    }

    @Test
    fun anExpiredAccountGetsAToastAndTheCardPack() {
        val activity = launch()
        // No card has been used yet, so the press leads to the pack with a toast instead of
        // starting the VPN.
        press(activity)
        assertEquals("立即使用点卡，获得免费时长！", ShadowToast.getTextOfLatestToast())
        assertEquals(R.id.nav_gift, activity.findNavController(R.id.nav_host_fragment_content_main).currentDestination!!.id)
        assertEquals(ConnectionState.Stopped, VpnServices.state)
    }

    @Test
    fun aPaidAccountConnectsAtOnceAndDisconnects() {
        val activity = launch()
        member(activity)
        press(activity)
        AppHost.waitUntil { VpnServices.state == ConnectionState.Connected }
        AppHost.settle()
        assertEquals("专线已连接", status(activity))
        // serverId holds the line's JSON from the server; the shadowsocks profile must carry its
        // port and password.
        val sss = JSONObject(MainActivity.serverId)
        assertEquals(sss.getInt("port"), Core.currentProfile!!.port)
        assertEquals(sss.getString("password"), Core.currentProfile!!.password)
        assertEquals(MainActivity.expire, MainActivity.dieAt)
        press(activity)
        assertEquals(ConnectionState.Stopped, VpnServices.state)
        assertEquals("会员专线", status(activity))
        // A working line produces no tstrprt report, unlike anUnreachableServerIsReported.
        assertTrue(server.reports.none { it.startsWith("tstrprt") })
    }

    @Test
    fun anUnpaidAccountChoosesALineThenConnects() {
        val activity = launch()
        topUp(1)
        press(activity)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // With only type 1 time, the press opens a line-choice dialog, and the status shows
        // connecting while it is open.
        assertEquals(activity.getString(R.string.connecting), status(activity))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppHost.waitUntil { VpnServices.state == ConnectionState.Connected }
        AppHost.settle()
        assertEquals(activity.getString(R.string.vpn_connected), status(activity))
    }

    @Test
    fun cancellingTheLineChoiceLeavesTheButtonUsable() {
        val activity = launch()
        topUp(1)
        press(activity)
        (ShadowDialog.getLatestDialog() as AlertDialog).cancel()
        AppHost.settle()
        assertEquals(activity.getString(R.string.not_connected), status(activity))
        press(activity)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun switchingLineFetchesAnotherServer() {
        val activity = launch()
        topUp(1)
        press(activity)
        // This value has no ip key, so a connected state with ip present shows that the positive
        // button fetched a new server.
        MainActivity.serverId = "{\"stale\":1}"
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.waitUntil { VpnServices.state == ConnectionState.Connected }
        assertTrue(JSONObject(MainActivity.serverId).has("ip"))
    }

    @Test
    fun anEmptyServerReplyCancelsAndTheButtonStaysUsable() {
        val activity = launch()
        topUp(1)
        MainActivity.expire = System.currentTimeMillis() / 1000 + 3600
        runBlocking { SvrCtrl.postJson("api/register", mapOf("utoken" to SvrCtrl.userToken, "uname" to "late", "pwd" to "pw")) }
        // The app thinks an hour is left, but the server account registered as late has expire 0.
        // The server's empty reply must cancel the connect and clear serverId.
        server.user("late")!!.expire = 0
        press(activity)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        AppHost.settle()
        assertEquals(ConnectionState.Stopped, VpnServices.state)
        assertEquals(activity.getString(R.string.not_connected), status(activity))
        assertEquals("", MainActivity.serverId)
    }

    @Test
    fun anUnreachableServerIsReported() {
        // Binding port 0 and closing the socket yields a port nobody listens on. The server hands
        // it out as the line, and the failed connection must be reported as tstrprt host:port.
        val closed = ServerSocket(0).use { it.localPort }
        server.useLine("127.0.0.1", closed)
        val activity = launch()
        member(activity)
        press(activity)
        AppHost.waitUntil { server.reports.isNotEmpty() }
        assertEquals("tstrprt 127.0.0.1:$closed", server.reports.single())
    }
}
