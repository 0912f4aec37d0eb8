/*
 * Submits the register dialog's username and password with the user token. On success it records
 * the username, switches the navigation header to a logged-in state and closes the dialog.
 */
package app.account

import android.app.Dialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.net.SvrCtrl as SeedManager
import logging.Logger2
import com.zalmefen.MainActivity
import com.zalmefen.R
import com.google.android.material.navigation.NavigationView
import org.json.JSONObject

suspend fun registerUser(nameEditText: EditText, pwdEditText: EditText, activity: MainActivity, registerDialog: Dialog) {
    val requestBody = mapOf("utoken" to SeedManager.userToken, "uname" to nameEditText.text.toString(), "pwd" to pwdEditText.text.toString())
    Logger2.logger.setTag("com.zalmefen")
    // Only the token and username are logged, because the password key is removed from a copy of
    // the map.
    Logger2.logger.info(JSONObject(requestBody - "pwd").toString())
    val result = SeedManager.postJson(SeedManager.buildPath("api", "register"), requestBody)
    // An empty reply is treated as a taken username: the field is cleared, a hint asks for another
    // name, and the dialog stays open.
    if (result == "") {
        nameEditText.setText("")
        nameEditText.hint = "用户名已存在，请重新输入"
        nameEditText.requestFocus()
    } else {
        Logger2.logger.setTag("com.zalmefen")
        Logger2.logger.info(result)
        // The name is read from the field again, and on this path it still holds what was sent.
        MainActivity.userName = nameEditText.text.toString()
        val loginStateView = activity.binding.navView.getHeaderView(0).findViewById<TextView>(R.id.login_state)
        loginStateView?.text = "会员：${nameEditText.text}"
        activity.binding.navView.getHeaderView(0).findViewById<Button>(R.id.register)?.visibility = View.GONE
        activity.binding.navView.getHeaderView(0).findViewById<Button>(R.id.login)?.text = "切换帐号"
        registerDialog.dismiss()
    }
}
