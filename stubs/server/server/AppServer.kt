// Replacement for the app's own server, which can't be had: a small working server on the JDK's
// com.sun.net.httpserver, listening on 127.0.0.1. It keeps real state in memory (users, tokens,
// invite codes, cards signed with its own key, expiry) and computes every reply from the requests
// before it. Payment is a billing stand-in: it never pays; only grantMemberCard, a test's own call,
// gives a member card. The VPN lines it hands out are plain TCP listeners on this machine.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class AppServer(port: Int = 0) {
    class User(val id: Int, val token: String, val inviteCode: String) {
        var name: String? = null
        var password: String? = null
        var inviter: User? = null
        var expire = 0L
        var paid = false
        var promoNum = 0
        var promoHours = 0
        var lastCheck = 0L
        var lastDailyCard = 0L
        val birth = now()
        val cards = mutableListOf<JSONObject>()
    }

    private class Line(val ip: String, val port: Int, val password: String)

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val key = SecretKeySpec(UUID.randomUUID().toString().toByteArray(), "HmacSHA256")
    private val users = mutableListOf<User>()
    private val usedSigs = HashSet<String>()
    private val lineSocket = ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))
    private val lines = mutableListOf(Line("127.0.0.1", lineSocket.localPort, UUID.randomUUID().toString()))

    val reports = mutableListOf<String>()
    var notice = "欢迎使用！每天登录即可领取天天畅游卡。"
    var minVersion = listOf(2, 2, 5)
    val paymentMethods = mutableListOf("支付宝", "微信支付", "银联")
    val busyChannels = mutableSetOf(2)
    val base: String get() = "http://127.0.0.1:${http.address.port}/"

    init {
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, e.toString())
            }
        }
        thread(isDaemon = true) {
            while (!lineSocket.isClosed) runCatching { lineSocket.accept().close() }
        }
        http.start()
    }

    fun stop() {
        http.stop(0)
        lineSocket.close()
    }

    // The lines getsvr hands out from now on; a closed port makes an unreachable line.
    @Synchronized
    fun useLine(ip: String, port: Int) {
        lines.clear()
        lines.add(Line(ip, port, UUID.randomUUID().toString()))
    }

    @Synchronized
    fun user(name: String): User? = users.find { it.name == name }

    // The billing stand-in's only way to pay: a test grants a member card of type 5 to 8.
    @Synchronized
    fun grantMemberCard(user: User, type: Int) {
        val hours = cardTypes.getJSONObject(type.toString()).getInt("hours")
        issue(user, type, hours)
        rewardInviterOf(user, hours / 5)
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        val body = String(exchange.requestBody.readBytes(), Charsets.UTF_8)
        val request = if (body.startsWith("{")) JSONObject(body) else JSONObject()
        synchronized(this) {
            if (path.startsWith("static/apk/")) {
                return reply(exchange, 200, "APK:$path", "application/vnd.android.package-archive")
            }
            if (path.startsWith("pay/")) {
                return reply(exchange, 200, "<html><body>订单 ${path.substring(4)} 等待支付</body></html>", "text/html")
            }
            if (path == "api/init") {
                val user = newUser()
                issue(user, 1, 1)
                return ok(exchange, JSONObject().put("utoken", user.token))
            }
            if (path == "api/getcardtypelist") return ok(exchange, cardTypes)
            if (path == "api/getrules") return ok(exchange, JSONObject().put("rules", RULES))
            if (path == "api/getnotification") return ok(exchange, JSONObject().put("note", notice))
            if (path == "api/getpaymentmethods") return reply(exchange, 200, JSONArray(paymentMethods).toString())
            if (path == "api/getseeds") return ok(exchange, JSONObject().put("seeds", JSONArray(listOf(base))))
            if (path == "api/getpkgurl") {
                return ok(exchange, JSONObject().put("pkgurl", base + "static/apk/com.zalmefen.apk").put("minver", JSONArray(minVersion)))
            }
            val user = users.find { it.token == request.optString("utoken") }
                ?: return reply(exchange, 401, "unknown token")
            when (path) {
                "api/register" -> register(exchange, user, request)
                "api/login" -> login(exchange, request)
                "api/getuserinfo" -> ok(exchange, userInfo(user).put("uname", user.name ?: JSONObject.NULL)
                    .put("birth", user.birth).put("paid", user.paid))
                "api/invr" -> invite(exchange, user, request.optString("invr"))
                "api/getallcards" -> {
                    dailyCard(user)
                    ok(exchange, JSONObject().put("cards", JSONArray(unused(user))).put("lastchk", user.lastCheck))
                }
                "api/updatecards" -> {
                    dailyCard(user)
                    val since = request.optLong("lastchk")
                    user.lastCheck = maxOf(user.lastCheck, since)
                    val fresh = unused(user).filter { decode(it).getLong("birth") > since }
                    ok(exchange, JSONObject().put("cards", JSONArray(fresh)).put("interv", 300))
                }
                "api/topup" -> topUp(exchange, user, request)
                "api/getsvr" -> {
                    if (user.expire <= now()) return reply(exchange, 403, "expired")
                    val line = lines.first()
                    val dieAt = if (user.paid) user.expire else minOf(user.expire, now() + 3600)
                    ok(exchange, JSONObject().put("ip", line.ip).put("port", line.port).put("password", line.password)
                        .put("dieat", dieAt).put("expire", user.expire))
                }
                "api/getpaymenturl" -> {
                    val channel = request.optInt("channel")
                    if (channel !in paymentMethods.indices) return reply(exchange, 503, "no such channel")
                    // A busy channel has no payment page to give.
                    if (channel in busyChannels) return ok(exchange, JSONObject())
                    // The payment page is the billing stand-in's, on another host name than the seed.
                    ok(exchange, JSONObject().put("paymenturl", "http://localhost:${http.address.port}/pay/" + UUID.randomUUID()))
                }
                "api/tstrprt" -> {
                    reports.add("tstrprt ${request.opt("hst")}:${request.opt("prt")}")
                    ok(exchange, JSONObject())
                }
                "api/urlrprt", "api/apkrprt" -> {
                    reports.add("${path.substring(4)} ${request.optString("url")}")
                    ok(exchange, JSONObject())
                }
                "guide/index" -> reply(exchange, 200, "<html><body><h1>使用指南</h1><a href=\"${base}static/apk/com.zalmefen.apk\">下载最新版</a></body></html>", "text/html")
                else -> reply(exchange, 404, "not found")
            }
        }
    }

    private fun register(exchange: HttpExchange, user: User, request: JSONObject) {
        val name = request.optString("uname")
        if (name.isEmpty() || users.any { it.name == name } || user.name != null) return reply(exchange, 409, "name taken")
        user.name = name
        user.password = request.optString("pwd")
        ok(exchange, JSONObject().put("uname", name))
    }

    private fun login(exchange: HttpExchange, request: JSONObject) {
        val account = users.find { it.name == request.optString("uname") && it.password == request.optString("pwd") }
            ?: return reply(exchange, 403, "wrong name or password")
        ok(exchange, userInfo(account).put("utoken", account.token))
    }

    private fun userInfo(user: User) = JSONObject().put("promonum", user.promoNum).put("promohours", user.promoHours)
        .put("promocode", user.inviteCode).put("expire", user.expire).putOpt("inviter", user.inviter?.inviteCode)

    // Entering an inviter's code: the invitee's card, the inviter's card, and 20% to the inviter's inviter.
    private fun invite(exchange: HttpExchange, user: User, code: String) {
        val inviter = users.find { it.inviteCode == code }
        if (inviter == null || inviter === user || user.inviter != null) return reply(exchange, 400, "code refused")
        user.inviter = inviter
        issue(user, 3, cardTypes.getJSONObject("3").getInt("hours"))
        val hours = cardTypes.getJSONObject("4").getInt("hours")
        issue(inviter, 4, hours)
        inviter.promoNum++
        inviter.promoHours += hours
        rewardInviterOf(inviter, hours / 5)
        ok(exchange, JSONObject().put("inviter", code))
    }

    private fun rewardInviterOf(user: User, hours: Int) {
        val inviter = user.inviter ?: return
        issue(inviter, 9, hours)
        inviter.promoHours += hours
    }

    private fun topUp(exchange: HttpExchange, user: User, request: JSONObject) {
        val card = request.optString("card")
        val sig = request.optString("sig")
        if (sign(card) != sig) return reply(exchange, 403, "bad signature")
        val data = JSONObject(String(Base64.getDecoder().decode(card)))
        if (data.getInt("uid") != user.id || sig in usedSigs) return reply(exchange, 409, "card used")
        if (data.getLong("expire") <= now()) return reply(exchange, 410, "card expired")
        usedSigs.add(sig)
        user.cards.removeAll { it.getString("sig") == sig }
        user.expire = maxOf(user.expire, now()) + data.getLong("hours") * 3600
        if (data.getInt("type") in 5..8) user.paid = true
        ok(exchange, JSONObject().put("expire", user.expire).put("paid", user.paid))
    }

    private fun newUser(): User {
        val user = User(users.size + 1, UUID.randomUUID().toString(), (100000 + users.size * 7919 % 900000).toString())
        users.add(user)
        return user
    }

    // One daily card a day.
    private fun dailyCard(user: User) {
        if (now() - user.lastDailyCard >= 86400) {
            user.lastDailyCard = now()
            issue(user, 2, cardTypes.getJSONObject("2").getInt("hours"))
        }
    }

    private fun issue(user: User, type: Int, hours: Int) {
        val days = cardTypes.getJSONObject(type.toString()).optLong("expire_days", 30)
        val data = JSONObject().put("type", type).put("birth", now()).put("expire", now() + days * 86400)
            .put("hours", hours).put("uid", user.id)
        val card = Base64.getEncoder().encodeToString(data.toString().toByteArray())
        user.cards.add(JSONObject().put("card", card).put("sig", sign(card)))
    }

    private fun unused(user: User) = user.cards.filter { it.getString("sig") !in usedSigs }

    private fun decode(block: JSONObject) = JSONObject(String(Base64.getDecoder().decode(block.getString("card"))))

    private fun sign(card: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(key)
        return mac.doFinal(card.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun ok(exchange: HttpExchange, json: JSONObject) = reply(exchange, 200, json.toString())

    private fun reply(exchange: HttpExchange, status: Int, text: String, type: String = "application/json") {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val RULES = "卡包是空的。点击下方按钮，购买会员卡或邀请好友，获得流量点卡。天天畅游卡每天自动发放一张。"

        val cardTypes = JSONObject(
            """{"1":{"name":"新手福利","desc":"免费赠送给新用户","hours":1,"expire_days":1},
            "2":{"name":"天天畅游","desc":"每天自动赠送","hours":1},
            "3":{"name":"饮水思源","desc":"填写邀请者的邀请码获得","hours":72},
            "4":{"name":"广结善缘","desc":"他人填写您的邀请码，您可获得此卡。","hours":168},
            "5":{"name":"会员金卡","desc":"会员专属，一年使用时间","hours":8760,"price":160,"oprice":540},
            "6":{"name":"会员银卡","desc":"会员专属，半年使用时间","hours":4320,"price":90,"oprice":270},
            "7":{"name":"会员季卡","desc":"会员专属，三个月使用时间","hours":2160,"price":50,"oprice":138},
            "8":{"name":"会员月卡","desc":"会员专属，一个月使用时间","hours":720,"price":20,"oprice":68},
            "9":{"name":"声名远播","desc":"您邀请的人如再邀请他人，或成为会员，您也可以获得20%时长。","msg":"江湖传扬着您的美名。您获赠点卡！"}}"""
        )

        fun now() = System.currentTimeMillis() / 1000
    }
}
