/*
 * Checks whether the selected server accepts TCP connections and, if not, reports that server's
 * host and port to the backend along with the user token.
 */
package app.account

import app.net.SvrCtrl as SeedManager
import logging.Logger2
import com.zalmefen.MainActivity
import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject

suspend fun probeConnection() {
    // serverId holds the selected server as a JSON string, and an empty value means nothing is
    // selected, so the probe does nothing.
    if (MainActivity.serverId != "") {
        val selectedServer = JSONObject(MainActivity.serverId)
        val socket = Socket()
        var accessible = false
        try {
            // Gives up after 3000 ms, and any exception here, including a port not stored as an
            // Int, counts as unreachable.
            socket.connect(InetSocketAddress(selectedServer.get("ip").toString(), selectedServer.get("port") as Int), 3000)
            accessible = true
        } catch (error: Exception) {
            Logger2.logger.setTag("com.zalmefen")
            Logger2.logger.warn(error)
            Logger2.logger.setTag("com.zalmefen")
            Logger2.logger.info(selectedServer.toString())
            accessible = false
        }
        if (accessible) {
            socket.close()
        }
        if (!accessible) {
            val requestBody = mapOf("utoken" to SeedManager.userToken, "hst" to selectedServer.get("ip"), "prt" to selectedServer.get("port"))
            SeedManager.postJson(SeedManager.buildPath("api", "tstrprt"), requestBody)
        }
    }
}
