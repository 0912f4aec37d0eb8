package app.net

import android.annotation.SuppressLint
import app.account.CertificateHostnameVerifier
import com.zalmefen.MainActivity
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The client of the app's own servers. Each seed is the base URL of one server; a request goes to
 * the first seed that answers. The default seed is read from the system property "zalmefen.seed".
 */
@SuppressLint("StaticFieldLeak")
object SvrCtrl {
    var userToken: String = ""
    var activity: MainActivity? = null
    val sslContext: SSLContext = SSLContext.getInstance("TLS")
    private var seeds: List<String> = listOf(System.getProperty("zalmefen.seed", "http://127.0.0.1:8787/"))

    fun buildPath(vararg parts: String): String = parts.joinToString("/")

    fun getUrl(path: String): URL = URL(URL(seeds.first()), path)

    fun encodeSeeds(): String = JSONArray(seeds).toString()

    fun applySeeds(encoded: String) {
        val array = JSONArray(encoded)
        val list = (0 until array.length()).map { array.getString(it) }
        if (list.isNotEmpty()) seeds = list
    }

    fun isSeedUrl(url: URL): Boolean = seeds.any { URL(it).host == url.host }

    // Posts map as JSON to path on the first seed that answers; "" when it answers with an error.
    suspend fun postJson(path: String, map: Map<String, Any?>): String = withContext(Dispatchers.IO) {
        var lastError: IOException? = null
        for (seed in seeds) {
            try {
                val conn = URL(URL(seed), path).openConnection() as HttpURLConnection
                if (conn is HttpsURLConnection) {
                    conn.sslSocketFactory = sslContext.socketFactory
                    conn.hostnameVerifier = CertificateHostnameVerifier(0)
                }
                conn.connectTimeout = 5000
                conn.readTimeout = 10000
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(JSONObject(map).toString().toByteArray()) }
                val code = conn.responseCode
                return@withContext if (code in 200..299) {
                    conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
                } else {
                    ""
                }
            } catch (e: IOException) {
                lastError = e
            }
        }
        throw ConnectException("No server answered: ${lastError?.message}")
    }

    // Asks for the cards issued since the last check; the reply holds "cards" and "interv".
    suspend fun updateCardList(mode: Int): String = postJson(
        buildPath("api", "updatecards"),
        mapOf("utoken" to userToken, "lastchk" to MainActivity.lastCheckCardTime, "mode" to mode),
    )

    suspend fun refreshSeeds() {
        val result = postJson(buildPath("api", "getseeds"), mapOf("utoken" to userToken))
        if (result != "") {
            applySeeds(JSONObject(result).getJSONArray("seeds").toString())
        }
    }

    suspend fun startReport(url: String) {
        postJson(buildPath("api", "urlrprt"), mapOf("utoken" to userToken, "url" to url))
    }

    suspend fun reportApk(url: String) {
        postJson(buildPath("api", "apkrprt"), mapOf("utoken" to userToken, "url" to url))
    }
}
