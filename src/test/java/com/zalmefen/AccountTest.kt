package com.zalmefen

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.net.SvrCtrl
import host.AppHost
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class AccountTest : AppTestBase() {
    // Another device's account on the server: its token.
    private fun account(name: String, pwd: String): String = runBlocking {
        val token = JSONObject(SvrCtrl.postJson("api/init", emptyMap())).getString("utoken")
        SvrCtrl.postJson("api/register", mapOf("utoken" to token, "uname" to name, "pwd" to pwd))
        token
    }

    private fun header(activity: MainActivity) = activity.binding.navView.getHeaderView(0)

    // Opens the dialog of a header button, fills its fields and confirms.
    private fun submit(activity: MainActivity, button: Int, confirm: Int, vararg fields: Pair<Int, String>): Dialog {
        header(activity).findViewById<Button>(button).performClick()
        AppHost.idle()
        val dialog = ShadowDialog.getLatestDialog()
        fields.forEach { (id, text) -> dialog.findViewById<EditText>(id).setText(text) }
        dialog.findViewById<Button>(confirm).performClick()
        return dialog
    }

    @Test
    fun registerShowsTheMemberInTheHeader() {
        val activity = launch()
        val dialog = submit(activity, R.id.register, R.id.register, R.id.uname to "alice", R.id.pwd to "secret")
        AppHost.waitUntil { !dialog.isShowing }
        assertEquals("会员：alice", header(activity).findViewById<TextView>(R.id.login_state).text.toString())
        assertEquals(View.GONE, header(activity).findViewById<Button>(R.id.register).visibility)
        assertEquals("切换帐号", header(activity).findViewById<Button>(R.id.login).text.toString())
        assertEquals("alice", server.user("alice")!!.name)
    }

    @Test
    fun aTakenNameClearsTheFieldWithItsHint() {
        account("alice", "other")
        val activity = launch()
        val dialog = submit(activity, R.id.register, R.id.register, R.id.uname to "alice", R.id.pwd to "secret")
        val name = dialog.findViewById<EditText>(R.id.uname)
        AppHost.waitUntil { name.text.isEmpty() }
        assertEquals("用户名已存在，请重新输入", name.hint.toString())
        assertTrue(dialog.isShowing)
    }

    @Test
    fun loginTakesTheAccountAndSavesIt() {
        val token = account("bob", "pw")
        val activity = launch()
        val dialog = submit(activity, R.id.login, R.id.login, R.id.uname to "bob", R.id.pwd to "pw")
        AppHost.waitUntil { !dialog.isShowing }
        val bob = server.user("bob")!!
        assertEquals(token, SvrCtrl.userToken)
        assertEquals(bob.inviteCode, MainActivity.bannerText)
        assertEquals("", MainActivity.shareCode)
        assertEquals(bob.cards.map { it.getString("sig") }, MainActivity.cards.map { it["sig"] })
        val prefs = activity.getSharedPreferences("PREFERENCES", 0)
        assertEquals(token, prefs.getString("UserToken", ""))
        assertEquals("bob", prefs.getString("UName", ""))
    }

    @Test
    fun aFailedLoginClearsBothFieldsWithItsHint() {
        account("bob", "pw")
        val activity = launch()
        val dialog = submit(activity, R.id.login, R.id.login, R.id.uname to "bob", R.id.pwd to "wrong")
        val name = dialog.findViewById<EditText>(R.id.uname)
        AppHost.waitUntil { name.text.isEmpty() }
        assertEquals("", dialog.findViewById<EditText>(R.id.pwd).text.toString())
        assertEquals("登录失败，请重新登录", name.hint.toString())
    }

    @Test
    fun anInvitersCodeHidesTheButtonAndRewardsBoth() {
        account("carol", "pw")
        val carol = server.user("carol")!!
        val activity = launch()
        val dialog = submit(activity, R.id.sharecode, R.id.ok, R.id.code to carol.inviteCode)
        AppHost.waitUntil { !dialog.isShowing }
        assertEquals(View.GONE, header(activity).findViewById<Button>(R.id.sharecode).visibility)
        assertEquals(carol.inviteCode, MainActivity.shareCode)
        assertEquals(1, carol.promoNum)
        assertEquals(168, carol.promoHours)
    }

    @Test
    fun aRefusedCodeClearsTheFieldWithItsHint() {
        val activity = launch()
        val dialog = submit(activity, R.id.sharecode, R.id.ok, R.id.code to "000000")
        val code = dialog.findViewById<EditText>(R.id.code)
        AppHost.waitUntil { code.text.isEmpty() }
        assertEquals("邀请码错误，请重新输入", code.hint.toString())
        assertFalse(header(activity).findViewById<Button>(R.id.sharecode).visibility == View.GONE)
    }
}
