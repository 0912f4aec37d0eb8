/*
 * Sends the invite code typed into the dialog to the server along with the stored user token. Any
 * non-empty reply counts as acceptance: the code is kept in MainActivity.shareCode, the header's
 * share-code button is hidden and the dialog is closed. An empty reply clears the field and shows
 * a hint asking for another try.
 */
package app.account

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import logging.Logger2
import app.net.SvrCtrl as SeedManager
import com.zalmefen.MainActivity
import com.zalmefen.R
import com.google.android.material.navigation.NavigationView
import org.json.JSONObject

suspend fun inviteCodeCoroutine(
    codeInput: EditText,
    activity: MainActivity,
    dialog: Dialog,
) {
    val code = codeInput.text.toString()
    val data: Map<String, String> = mapOf("utoken" to SeedManager.userToken, "invr" to code)
    val logger = Logger2.logger
    logger.setTag("com.zalmefen")
    // The token is removed from the map before logging, so only the code is written.
    logger.log(JSONObject(data - "utoken").toString())
    val retData: String = SeedManager.postJson(SeedManager.buildPath("api", "invr"), data)
    // The body of a non-empty reply is never read here.
    if (retData != "") {
        MainActivity.shareCode = codeInput.text.toString()
        val btnShareCode = activity.binding.navView.getHeaderView(0).findViewById<Button>(R.id.sharecode)
        btnShareCode?.visibility = View.GONE
        dialog.dismiss()
    } else {
        codeInput.setText("")
        codeInput.setHint("邀请码错误，请重新输入")
        codeInput.requestFocus()
    }
}
