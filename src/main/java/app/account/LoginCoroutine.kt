/*
 * Logs in with the typed username and password plus the current user token. On a non-empty JSON
 * reply it copies the account fields into SeedManager and MainActivity's shared state, then
 * refreshes cards, saved prefs and the navigation header before closing the dialog. An empty reply
 * clears both fields and puts focus back on the username.
 */
package app.account

import android.app.Dialog
import android.widget.EditText
import logging.Logger2
import app.net.SvrCtrl as SeedManager
import app.navigation.NavigationHelper
import com.zalmefen.MainActivity
import org.json.JSONException
import org.json.JSONObject

suspend fun loginCoroutine(
    usernameInput: EditText,
    passwordInput: EditText,
    activity: MainActivity,
    dialog: Dialog,
) {
    val uname = usernameInput.text.toString()
    val pass = passwordInput.text.toString()
    val data: Map<String, String> = mapOf("utoken" to SeedManager.userToken, "uname" to uname, "pwd" to pass)
    val logger = Logger2.logger
    logger.setTag("com.zalmefen")
    // The token and the password are both removed before logging.
    logger.log(JSONObject(data - "utoken" - "pwd").toString())
    val retData: String = SeedManager.postJson(SeedManager.buildPath("api", "login"), data)
    if (retData != "") {
        logger.setTag("com.zalmefen")
        // The reply is logged with its token removed.
        logger.log(JSONObject(retData).apply { remove("utoken") }.toString())
        val retMap = NavigationHelper.jsonToMap(JSONObject(retData))
        // The new token is stored before fetchCards runs further down.
        SeedManager.userToken = retMap["utoken"] as String
        // promonum and promohours must be present and numeric: a missing key turns into the string
        // "null", and toInt then throws NumberFormatException.
        MainActivity.promoNum = retMap["promonum"].toString().toInt()
        MainActivity.invHours = retMap["promohours"].toString().toInt()
        MainActivity.bannerText = retMap["promocode"].toString()
        NavigationHelper.setExpireTime(retMap["expire"].toString().toLong())
        try {
            // A missing or null inviter leaves the share code empty.
            MainActivity.shareCode = retMap["inviter"]?.toString() ?: ""
        } catch (ex: JSONException) {
            MainActivity.shareCode = ""
        }
        activity.fetchCards()
        // The name is set before savePrefs and refreshHeader so that both see it.
        MainActivity.userName = usernameInput.text.toString()
        activity.savePrefs()
        activity.refreshHeader()
        dialog.dismiss()
    } else {
        usernameInput.setText("")
        passwordInput.setText("")
        usernameInput.setHint("登录失败，请重新登录")
        usernameInput.requestFocus()
    }
}
