/*
 * Fetches a fresh user token from the init endpoint, keeps it in SeedManager for later requests,
 * and saves it to the activity's private preferences.
 */
package app.account

import android.content.Context
import app.net.SvrCtrl as SeedManager
import logging.Logger2
import com.zalmefen.MainActivity
import org.json.JSONObject

suspend fun loadToken(activity: MainActivity) {
    SeedManager.userToken = MainActivity.jsonHelper.jsonToMap(JSONObject(SeedManager.postJson(SeedManager.buildPath("api", "init"), emptyMap()))).get("utoken").toString()
    // apply() writes to storage asynchronously, but the in-memory token is already set for
    // callers.
    activity.getSharedPreferences(activity.prefsName, Context.MODE_PRIVATE).edit().putString(activity.userTokenKey, SeedManager.userToken).apply()
    Logger2.logger.setTag("com.zalmefen")
    Logger2.logger.debug("UserToken: ${SeedManager.userToken}")
}
