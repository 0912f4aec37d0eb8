/*
 * Fetches the account's details using the stored token and copies them into MainActivity's shared
 * fields, throwing ConnectException when the server returns nothing.
 */
package app.account

import app.net.SvrCtrl as SeedManager
import logging.Logger2
import com.zalmefen.MainActivity
import java.net.ConnectException
import org.json.JSONObject

suspend fun loadUserInfo() {
    val requestBody = mapOf("utoken" to SeedManager.userToken)
    Logger2.logger.setTag("com.zalmefen")
    Logger2.logger.info(JSONObject(requestBody).toString())
    val result = SeedManager.postJson(SeedManager.buildPath("api", "getuserinfo"), requestBody)
    if (result == "") {
        throw ConnectException("Server Error")
    } else {
        val getUserInfo = MainActivity.jsonHelper.jsonToMap(JSONObject(result))
        // Fields are assigned in order, so a missing or non-numeric promonum, promohours or expire
        // throws partway through and leaves the earlier fields already updated.
        MainActivity.promoNum = getUserInfo["promonum"].toString().toInt()
        MainActivity.invHours = getUserInfo["promohours"].toString().toInt()
        MainActivity.bannerText = getUserInfo["promocode"].toString()
        MainActivity.jsonHelper.setExpireTime(getUserInfo["expire"].toString().toLong())
        // A missing uname or inviter becomes an empty string rather than "null".
        MainActivity.userName = if (getUserInfo["uname"] != null) getUserInfo["uname"].toString() else ""
        MainActivity.shareCode = if (getUserInfo["inviter"] != null) getUserInfo["inviter"].toString() else ""
        if (getUserInfo["birth"] != null) {
            getUserInfo["birth"].toString().toLong()
        }
        // paid must be a JSON boolean, and any other type throws ClassCastException.
        MainActivity.paid = getUserInfo["paid"] as Boolean
    }
}
