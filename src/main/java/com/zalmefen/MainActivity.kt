/*
 * Hosts the app's main screen: a navigation drawer, a one-time TLS setup that trusts only a
 * bundled CA certificate, and a startup sequence that loads the user token and then pulls cards,
 * card types, rules, payment methods, notices and package info from the server. Most state lives
 * in companion fields shared across the process. onStart restores them from SharedPreferences and
 * a private "cards" file, and onStop writes them back through savePrefs and saveCards. The fetch
 * methods update those fields and, when HomeFragment is the visible destination, ask it to
 * refresh. openDownloadUrl sends .apk links to a download path and other links to a browser
 * chooser. A broadcast receiver installs finished DownloadManager downloads.
 */
package com.zalmefen

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.GravityCompat
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.zalmefen.databinding.ActivityMainBinding
import com.zalmefen.ui.home.HomeFragment
import com.zalmefen.ui.promo.PromoFragment
import com.github.shadowsocks.Core
import com.github.shadowsocks.database.PrivateDatabase
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.google.android.material.navigation.NavigationView
import app.account.CertificateHostnameVerifier
import app.account.downloadFile
import app.account.installApk
import app.account.ErrorDialogListener
import app.account.ErrorHandler
import app.account.AccountDialogListener
import app.account.loadToken
import app.account.loadUserInfo
import app.account.refreshStatusCoroutine
import app.account.reportUrl
import app.net.SvrCtrl
import app.navigation.NavigationHelper
import x2.ProfileRegistry
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateFactory
import android.database.SQLException
import java.util.Calendar
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/**
 * Holds lifecycle wiring and server syncing. The companion object carries the data that fragments
 * and helpers read.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Posted in onResume to refresh the header and removed in onPause, so a refresh that is still
     * pending does not run while the activity is paused.
     */
    var resumeRunnable: Runnable? = null

    var lastLoadTime: Long =0
    var lastRetryTime: Long =0
    /**
     * Read by refreshHeader. When true the badge layer is stripped from the guide icon; when false
     * a badge is added if the icon has none.
     */
    var iconIsLayered=false

    private lateinit var appBarConfig: AppBarConfiguration
    /**
     * Inflated at the start of onCreate. Touching it before then throws
     * UninitializedPropertyAccessException, because the property is lateinit.
     */
    lateinit var binding: ActivityMainBinding

    /**
     * Created and registered in onCreate, unregistered in onDestroy.
     */
    private var downloadReceiver: BroadcastReceiver?=null
    /**
     * Decodes each card's Base64 "card" value as UTF-8 JSON and compares its "birth" with
     * lastCheckCardTime. It returns true at the first card born after the last check; for example,
     * lastCheckCardTime 100 and birth 150 gives true. An empty card list gives false. Malformed
     * Base64, JSON or numbers throw out of this method.
     */
    fun hasNewerCard():Boolean{
        for (c in cards){
            val cardString=String(Base64.decode(c["card"].toString(),Base64.DEFAULT),Charsets.UTF_8)
            val card=jsonHelper.jsonToMap(JSONObject(cardString))
            val cardType=card["type"].toString().toInt()
            val birth=card["birth"].toString().toLong()
            if (lastCheckCardTime<birth) return true
        }
        return false
    }

    /**
     * An empty response keeps the previous cardTypeList, which is either the built-in default or
     * the value restored in onStart.
     */
    suspend fun fetchCardTypes() {
            val params = mapOf("utoken" to SvrCtrl.userToken)
            val response = SvrCtrl.postJson(
                SvrCtrl.buildPath("api", "getcardtypelist"),
                params
            )
            if (response != "") {
                cardTypeList = response
            }
    }

    /**
     * Replaces the whole card list with the server's "cards" array, takes lastCheckCardTime from
     * "lastchk", then persists both through saveCards. There is no empty-response check here, so
     * an empty or non-JSON reply makes JSONObject throw. That ends the startup coroutine in
     * onCreate before the fetches after it run.
     */
    suspend fun fetchCards() {
        val list = mutableListOf<Map<String, Any?>>()
        val params = mapOf("utoken" to SvrCtrl.userToken)
        val result = SvrCtrl.postJson(
            SvrCtrl.buildPath("api", "getallcards"),
            params
        )
        val json = JSONObject(result)
        val array = json.getJSONArray("cards")
        for (i in 0 until array.length()) {
            list.add(jsonHelper.jsonToMap(JSONObject(array.get(i).toString())))
        }
        cards = list
        lastCheckCardTime = json.get("lastchk").toString().toLong()
        saveCards()
    }

    suspend fun fetchNotice() {
        val params = mapOf("utoken" to SvrCtrl.userToken)
        val result = SvrCtrl.postJson(
            SvrCtrl.buildPath("api", "getnotification"),
            params
        )
        if (result != "") {
            val json = JSONObject(result)
            noticeText = jsonHelper.jsonToMap(json).get("note").toString()
            // The nav host's primaryNavigationFragment is the destination currently shown. A null
            // at any step makes current null, so the is-check fails and nothing is refreshed.
            val current = supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main)
                ?.childFragmentManager?.primaryNavigationFragment
            if (current is HomeFragment) {
                current.updateNoteVisibility()
            }
        }

    }

    /**
     * "minver" must hold at least three entries, each parsed as an Int into minVersion; for
     * example, [2,2,5] gives minVersion 2, 2, 5. A visible HomeFragment then re-runs
     * checkAppVersion against the new values.
     */
    suspend fun fetchPackageInfo() {
        val params = mapOf("utoken" to SvrCtrl.userToken)
        val result = SvrCtrl.postJson(
            SvrCtrl.buildPath("api", "getpkgurl"),
            params
        )
        if (result != "") {
            val json = JSONObject(result)
            pkgUrl = jsonHelper.jsonToMap(json).get("pkgurl").toString()
            val minVerArray = JSONObject(result).getJSONArray("minver")
            minVersion[0] = Integer.parseInt(minVerArray.get(0).toString())
            minVersion[1] = Integer.parseInt(minVerArray.get(1).toString())
            minVersion[2] = Integer.parseInt(minVerArray.get(2).toString())
            val current = supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main)
                ?.childFragmentManager?.primaryNavigationFragment
            if (current is HomeFragment) {
                current.checkAppVersion()
            }

        }

    }
    suspend fun fetchRules() {
        val params = mapOf("utoken" to SvrCtrl.userToken)
        val result = SvrCtrl.postJson(
            SvrCtrl.buildPath("api", "getrules"),
            params
        )
        if (result != "") {
            val json = JSONObject(result)
            rules = jsonHelper.jsonToMap(json).get("rules").toString()
        }

    }

    /**
     * Joins the array elements into one tab-terminated string; for example, ["a","b"] becomes
     * "a\tb\t". The field is reset to "" first, so repeated calls do not accumulate entries. An
     * empty response leaves the old value.
     */
    suspend fun fetchPaymentMethods() {
        val params = mapOf("utoken" to SvrCtrl.userToken)
        val result = SvrCtrl.postJson(
            SvrCtrl.buildPath("api", "getpaymentmethods"),
            params
        )
        if (result != "") {
            val json = JSONArray(result)
            paymentMethods = ""
            for (i in 0 until json.length()) {
                paymentMethods = paymentMethods + json.get(i) + "\t"
            }
        }
    }
    // Merges newly issued cards into the local list and returns the time of the next check.
    suspend fun syncNewCards():Long {
        // The response is expected to be a JSON object with a "cards" array and an "interv" value.
        val result = SvrCtrl.updateCardList(0)
        return try {
            val json = JSONObject(result)
            val array = json.getJSONArray("cards")
            val list = mutableListOf<Map<String, Any?>>()
            for (i in 0 until array.length()) {
                list.add(jsonHelper.jsonToMap(JSONObject(array.get(i).toString())))
            }
            // New cards come first in combined, so when a "sig" repeats, the server copy is kept
            // over the stored one. Entries without "sig" all share the key null, so only the first
            // of them survives.
            val combined = list.plus(cards)
            val list2 = mutableListOf<Map<String, Any?>>()
            val set = HashSet<Any?>()
            for (item in combined) {
                if (set.add(item["sig"])) {
                    list2.add(item)
                }
            }
            // Sorting by sig gives the same order no matter which source a card came from.
            val sorted = list2.sortedBy { it["sig"].toString() }
            cards = sorted.toMutableList()
            saveCards()
            // Next check time in seconds is interv plus the current time: interv 3600 at now
            // 1,700,000,000 returns 1,700,003,600. A missing "interv" or malformed JSON lands in
            // the catch and returns 0.
            json.get("interv").toString().toLong()+System.currentTimeMillis()/1000
        } catch (e: JSONException) {
            Timber.tag("com.zalmefen").e(e)
            0L
        }

    }

    /**
     * Process-wide state. It keeps its defaults until onStart restores values from preferences,
     * and savePrefs writes it back.
     */
    companion object {
        val jsonHelper = NavigationHelper
        var userName: String = ""
        var promoNum: Int = 0
        var invHours: Int = 0
        /**
         * dieAt and expire are compared with System.currentTimeMillis() / 1000, so they are epoch
         * seconds.
         */
        var dieAt: Long = 0
        var playedTimes: Int = 0
        var lastPlay: Long = 0
        var expire: Long = 0
        var lastCheckCardTime: Long = 0
        var launchTime: Long = 0
        /**
         * Default download URL built from server path pieces. fetchPackageInfo overwrites it, and
         * onStart restores it from "PkgUrl".
         */
        var pkgUrl: String = SvrCtrl.getUrl(SvrCtrl.buildPath("static","apk","com.zalmefen.apk")).toString()
        var noticeText: String = ""
        var paymentMethods: String = ""
        /**
         * Default rules text, shown until the server or preferences supply one.
         */
        var rules="卡包是空的。您可以点击下方按钮，通过购买会员卡、幸运抽奖、邀请好友等方式获得流量点卡。\n（PS：天天畅游卡每天都会自动发放一张，免费一小时，请及时领取使用哦！）"
        var bannerText: String = ""
        /**
         * Three version parts, all 0 until fetchPackageInfo fills them.
         */
        val minVersion= Array<Int>(3){0}
        /**
         * Default card type table keyed by type id. Newlines are stripped so the whole table is
         * stored as one line.
         */
        var cardTypeList: String ="""
{
    "1": { "name": "新手福利", "desc": "免费赠送给新用户", "hours": 1, "expire_days": 1 },
    "2": { "name": "天天畅游", "desc": "每天自动赠送", "hours": 1 },
    "3": { "name": "饮水思源", "desc": "填写邀请者的邀请码获得", "hours": 72 },
    "4": { "name": "广结善缘", "desc": "他人填写您的邀请码，您可获得此卡。", "hours": 168 },
    "5": { "name": "会员金卡", "desc": "会员专属，一年使用时间", "hours": 8760, "price": 160, "oprice": 540 },
    "6": { "name": "会员银卡", "desc": "会员专属，半年使用时间", "hours": 4320, "price": 90, "oprice": 270 },
    "7": { "name": "会员季卡", "desc": "会员专属，三个月使用时间", "hours": 2160, "price": 50, "oprice": 138 },
    "8": { "name": "会员月卡", "desc": "会员专属，一个月使用时间", "hours": 720, "price": 20, "oprice": 68 },
    "9": { "name": "声名远播", "desc": "您邀请的人如再邀请他人，或成为会员，您也可以获得20%时长。", "msg": "江湖传扬着您的美名。您获赠点卡！" }
}""".replace("\n", "")

        // DER encoding of the CA certificate that server connections are checked against
        val certBytes= ("308202ea308201d2a00302010202147b5bdc007705883f5ea1d3818b263e\n" +
                "d17f47bd00300d06092a864886f70d01010b050030143112301006035504\n" +
                "030c094368657272792043413020170d3234303431393032313834385a18\n" +
                "0f32303531303930353032313834385a30143112301006035504030c0943\n" +
                "686572727920434130820122300d06092a864886f70d0101010500038201\n" +
                "0f003082010a0282010100ad32c9e7d0b1203b90ef335082f95173cbfbaf\n" +
                "a916c0cf5d655d10259cb601dd90bbd870b4877f9fd0f83475be0bbd009f\n" +
                "7b092630be8b0e9578a327486d6da21d608c68ce91eeeaf4185b2c2d9ffc\n" +
                "c6d0cc8ff1146daeb5c2a77e9dca3d9ad75f71460b0319d6a4e5f081f215\n" +
                "5c0c649cb13e6410ffa72b8295f5afb8a16704050c09cc4d24034987c56a\n" +
                "a4aef07f22823f77984b5c9c9e9ec70a9a093283e813b922e8972225aa10\n" +
                "2adcd2f75ebb975703881d05cff0c45d01d6b147ecd44fe346c67c35e808\n" +
                "965a8e5e58b48a1331531700b8f232124ceb1de4ad5e1bfebab7b31c0a49\n" +
                "898d3c443182c8b5e3fe9360916ada4aa02c5147bf0509804c9479020301\n" +
                "0001a3323030300f0603551d130101ff040530030101ff301d0603551d0e\n" +
                "04160414d7efd7350ceade693ef13e93772f5629c0f9ae37300d06092a86\n" +
                "4886f70d01010b050003820101001287e8411c248e29a5cfb01a002ca7ac\n" +
                "dc2082608c5e5529640ac138fb489b6ebaa112bfc87083ee6bc7188e66fa\n" +
                "6f9711d95f2ade03fd4efcfacb6c10f8172970659aa31af654e32a298ba8\n" +
                "cab1137ec359d0172ec5d0a45d06b38e41656e6f5f585faebf00bb38f9eb\n" +
                "4e7570ff0efbe4cd47602bf789ac52fb3e46546c1b93321fec59ee04d710\n" +
                "2df949df07e5a7c9d362defdcb69fb89cfe705ba79f964591dc3ef0a2985\n" +
                "c5e3c2c12c06f285906e14d7dbbab7d1cf2ffc9405e0f4f6efc772141b69\n" +
                "0c06aeec35b48351736e7419bd6c5cd90e4016f9c219ffe9b210b7b79901\n" +
                "d42c6aa4d60161f77c00f88d80bcc81d8bf1f035df105b3a22ffb2611d7a")
            .replace("\n", "")
            .chunked(2)
            .map { it.toInt(16).toByte() }
            .toByteArray()

        var shareCode: String = ""

        /**
         * The $pkgUrl templates are evaluated once, when the companion initializes, so they hold
         * the default pkgUrl. Later changes to pkgUrl do not flow into this string.
         */
        var allAds: String = """
        [["AAA", "$pkgUrl"],
        ["BBB", "$pkgUrl"],
        ["CCC", "$pkgUrl"]]
        """.trimIndent().replace("\n", "")
        /**
         * The third value matches the cardTypeList key of the entry with the same name; for
         * example, the 会员金卡 entry has 5. Entries without a matching card carry -1.
         */
        var wheelConf: String = """[
            ["FF999900", "会员金卡", 5],
            ["FF880055", "天天畅游", 2],
            ["FF111177", "再接再厉", -1],
            ["FF990044", "天天畅游", 2],
            ["FF775533", "再接再厉", -1],
            ["FF117788", "天天畅游", 2],
            ["FF667700", "再接再厉", -1],
            ["FF884400", "会员月卡", 8],
            ["FF228855", "再接再厉", -1],
            ["FF880011", "广结善缘", 4],
            ["FF662255", "再接再厉", -1],
            ["FF550055", "饮水思源", 3]]""".replace("\n", "")
        var paid: Boolean = false

        /**
         * Each map holds "card", a Base64-encoded JSON card, and "sig". saveCards casts both to
         * String.
         */
        var cards = mutableListOf<Map<String, Any?>>()

        /**
         * Persisted under serverKeyName and restored in onStart.
         */
        var serverId: String = ""
    }

    /**
     * Because nav_home is the top-level destination in appBarConfig, Up there opens the drawer
     * instead of popping the back stack.
     */
    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment_content_main)
        return navController.navigateUp(appBarConfig)
                || super.onSupportNavigateUp()
    }

    /**
     * Back closes an open drawer first. On the home destination it opens the drawer instead of
     * leaving the app; on any other destination it falls back to the default behaviour.
     */
    override fun onBackPressed() {
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START)) {
            binding.drawerLayout.closeDrawers()
        } else {
            val currentFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main)
                ?.childFragmentManager?.primaryNavigationFragment
            if (currentFragment is HomeFragment) {
                 binding.drawerLayout.openDrawer(Gravity.LEFT)
            } else {
                 super.onBackPressed()
            }
        }
    }

    /**
     * Runs in a fixed order: UI and navigation, then TLS trust, then the token, then the server
     * fetches, then the receiver and profile reset. The fetches depend on SvrCtrl.activity,
     * sslContext and userToken being set first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)

        setContentView(binding.root)

        // The splash view hides after 2000 ms whether or not loading has finished.
        Handler(Looper.getMainLooper()).postDelayed({
            binding.splash.visibility = View.GONE
        }, 2000)

        setSupportActionBar(binding.appBarMain.toolbar)

        val navController = findNavController(R.id.nav_host_fragment_content_main)
        val drawerLayout: ThisDrawerLayout = binding.drawerLayout
        val navView: NavigationView = binding.navView
        // nav_home is the only top-level destination, so it alone shows the drawer icon instead of
        // an Up arrow.
        appBarConfig = AppBarConfiguration(setOf(R.id.nav_home), drawerLayout)
        setupActionBarWithNavController(navController, appBarConfig)
        navView.setupWithNavController(navController)

        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        // refreshHeader later reads this action view with !! and badges its menu_icon, so the view
        // must be attached before the first refresh.
        navigationView.menu.findItem(R.id.nav_guide).setActionView(
            layoutInflater.inflate(
                R.layout.menu_item_guide,
                navigationView,
                false
            )
        )

        // Trust only the bundled CA for connections to the app's servers.
        val certStream = ByteArrayInputStream(certBytes)
        // Set before any server call, so SvrCtrl has the activity available when requests run.
        SvrCtrl.activity = this
        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(certStream)
        Timber.tag("com.zalmefen").d(certificate.toString())
        // The keystore starts empty and holds only the bundled certificate. Trust managers built
        // from it accept only chains that end at that CA, and every connection using
        // SvrCtrl.sslContext inherits this.
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        keyStore.load(null, null)
        keyStore.setCertificateEntry("your_alias", certificate)
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(keyStore)
        SvrCtrl.sslContext.init(null, tmf.trustManagers, null)
        val pref = getSharedPreferences(prefsName, MODE_PRIVATE)
        SvrCtrl.userToken = pref.getString(userTokenKey, SvrCtrl.userToken)!!
        if (SvrCtrl.userToken == "") {
            try {
                // runBlocking holds the main thread until loadToken returns. A JSONException is
                // only logged. A ConnectException shows a non-cancelable dialog whose only button
                // runs ErrorDialogListener.
                runBlocking {
                    loadToken(this@MainActivity)
                }
            } catch (e: JSONException) {
                Timber.tag("com.zalmefen").d(e)
            } catch (e: ConnectException) {
                val tv = TypedValue()
                theme.resolveAttribute(R.attr.colorSecondaryVariant, tv, true)
                AlertDialog.Builder(this)
                    .setMessage(
                        "初始化错误，请检查网络连接，或在系统设置-应用管理中清除APP数据后重新打开。"
                    )
                    .setCancelable(false)
                    .setPositiveButton(
                        "确定",
                        ErrorDialogListener()
                    ).show().window?.setBackgroundDrawableResource(R.drawable.bg_panel)
            }
        }

        // When no "Seeds" preference exists, SvrCtrl's current encodeSeeds() output is passed back
        // to applySeeds.
        SvrCtrl.applySeeds(pref.getString("Seeds",SvrCtrl.encodeSeeds())!!)
        val errorHandler= ErrorHandler(this)

        // The steps run one after another on the main dispatcher. An exception in any step skips
        // the remaining ones and goes to errorHandler.
        CoroutineScope(Dispatchers.Main + errorHandler).launch {
            loadUserInfo()
            fetchCards()
            fetchCardTypes()
            fetchRules()
            fetchPaymentMethods()
            fetchNotice()
            fetchPackageInfo()
        }

        //登录系统-注册
        binding.navView.getHeaderView(0).findViewById<Button>(R.id.register).setOnClickListener(AccountDialogListener(this, 0))
        //登录系统-登录
        binding.navView.getHeaderView(0).findViewById<Button>(R.id.login).setOnClickListener(AccountDialogListener(this, 1))
        //登录系统-邀请码
        binding.navView.getHeaderView(0).findViewById<Button>(R.id.sharecode).setOnClickListener(AccountDialogListener(this, 2))

        // Looks up the finished download's id in downloadFiles. Ids this activity did not enqueue,
        // or -1 when the extra is missing, find nothing, so nothing is installed. Removing the
        // entry means each file is installed at most once.
        downloadReceiver=object :BroadcastReceiver(){
            override fun onReceive(context: Context?, intent: Intent?) {
                downloadFiles.remove(intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1))?.let { installApk(it) }
            }
        }
        // RECEIVER_EXPORTED lets the system DownloadManager's completion broadcast reach this
        // receiver.
        baseContext.registerReceiver(
            downloadReceiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            Context.RECEIVER_EXPORTED
        )

        // Stored profiles and the registry are cleared on every launch. The check below normally
        // finds no profiles, so a fresh profile is created and its id is stored as "profileId".
        PrivateDatabase.profileDao.deleteAll()
        ProfileRegistry.reset()

        val hasProfiles = try {
            PrivateDatabase.profileDao.isNotEmpty()
        } catch (ex: SQLiteCantOpenDatabaseException) {
            // A database that cannot be opened aborts onCreate as an IOException. Other SQL errors
            // are logged and treated as "no profiles".
            throw IOException(ex)
        } catch (ex: SQLException) {
            Timber.w(ex)
            false
        }
        if (!hasProfiles) {
            DataStore.publicStore.putLong("profileId", ProfileManager.createProfile().id)
        }

        // Epoch seconds at which this activity was created.
        launchTime = System.currentTimeMillis() / 1000
    }
    
    /**
     * Navigates to the promo destination only when it is not already showing, so repeated taps do
     * not stack copies.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.promo) {
            val current = supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main)
                ?.childFragmentManager?.primaryNavigationFragment
            if (current !is PromoFragment) {
                findNavController(R.id.nav_host_fragment_content_main).navigate(R.id.action_global_nav_promo, null)
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }
    /**
     * prefsName and userTokenKey locate the token that onCreate reads and savePrefs writes.
     */
    val prefsName: String = "PREFERENCES"
    val userTokenKey: String = "UserToken"
    private val serverKeyName: String = "SSSVR"
    private val handler = Handler(Looper.getMainLooper())

    var shareIconTinted=false
    /**
     * Maps a DownloadManager id to its destination file. openDownloadUrl fills it, and
     * downloadReceiver drains it in insertion order of completion.
     */
    private val downloadFiles=LinkedHashMap<Long,File>()
    @Throws(FileNotFoundException::class,ProtocolException::class)
    fun openDownloadUrl(url: URL):Boolean{
        val path=url.path
        if (path.endsWith(".apk")){
            val p = path.substring(path.lastIndexOf("/")+1)
            if (!SvrCtrl.isSeedUrl(url)){
                // Non-seed apk links go to the system DownloadManager, over mobile or Wi-Fi, with
                // a notification on completion, into the app's external Downloads directory.
                val request= DownloadManager.Request(url.toString().toUri())
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(
                        baseContext,
                        Environment.DIRECTORY_DOWNLOADS, p
                    )
                val manager=baseContext.getSystemService(DOWNLOAD_SERVICE)as DownloadManager
                val downloadId=manager.enqueue(request)

                // Points at the same path DownloadManager writes to, so the receiver can install
                // it once the download completes.
                val file = File(baseContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),p)
                downloadFiles[downloadId]=file
                Toast.makeText(baseContext,"开始下载，完成后自动安装。请不要关闭APP。",Toast.LENGTH_LONG).show()
                CoroutineScope(Dispatchers.IO).launch {
                    reportUrl(url)
                }
            }else{
                // Seed URLs are fetched on a direct connection. For HTTPS, the connection uses the
                // pinned sslContext and CertificateHostnameVerifier(0); plain HTTP gets no TLS
                // settings.
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.instanceFollowRedirects = true
                if (conn is HttpsURLConnection) {
                    conn.sslSocketFactory = SvrCtrl.sslContext.socketFactory
                    conn.hostnameVerifier = CertificateHostnameVerifier(0)
                }

                val temp = File(this.filesDir, p)
                // openFileOutput with MODE_PRIVATE truncates any existing file named p in
                // filesDir, the same file that temp points to.
                val ops: FileOutputStream = openFileOutput(p,MODE_PRIVATE)
                Toast.makeText(baseContext,"开始下载，完成后自动安装。请不要关闭APP。",Toast.LENGTH_LONG).show()
                CoroutineScope(Dispatchers.IO).launch {
                    downloadFile(conn, url, ops, temp)
                }
            }

            return true
        }
        else{
            if (!SvrCtrl.isSeedUrl(url)){
                // Create a generic browsing intent
                val browsingIntent = Intent()
                    .setAction(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setData("http:".toUri()) // Specify a URL that would represent a web browser
                // Create an intent to open the specific URL
                
                val viewIntent = Intent()
                    .setAction(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setData(Uri.parse(url.toString()))
                // The selector restricts the chooser to apps that handle generic http browsing,
                // while the intent still carries the actual URL as its data.
                viewIntent.selector = browsingIntent // Set the browsing intent as the selector

                startActivity(Intent.createChooser(viewIntent,"选择浏览器"))
                CoroutineScope(Dispatchers.IO).launch {
                    reportUrl(url)
                }
                return true

            }
        }
        return false
    }

    /**
     * Every key written here must match the key onStart or onCreate reads. apply() writes
     * asynchronously.
     */
    fun savePrefs(){
        val editor=getSharedPreferences(prefsName, MODE_PRIVATE).edit()
        editor.putString(userTokenKey, SvrCtrl.userToken)
        editor.putString(serverKeyName, serverId)
        editor.putLong("Expire", expire)
        editor.putInt("PromoNum", promoNum)
        editor.putInt("InvHours", invHours)
        editor.putString("cardTypeList", cardTypeList)
        editor.putString("wheelConf", wheelConf)
        editor.putString("allads", allAds)
        editor.putString("mRules", rules)
        editor.putLong("DieAt", dieAt)
        editor.putString("UName", userName)
        editor.putString("UName", userName)
        editor.putInt("PlayedTimes", playedTimes)
        editor.putLong("LastPlay", lastPlay)
        editor.putString("PkgUrl", pkgUrl)
        editor.putString("PaymentMethods", paymentMethods)
        editor.putBoolean("Paid", paid)
        editor.putString("Seeds",SvrCtrl.encodeSeeds())
        editor.apply()
    }

    /**
     * Writes one "card<TAB>sig" line per card, overwriting the file; onStart splits each line on
     * the tab to rebuild the list. lastCheckCardTime is saved only after the file is written, and
     * an IOException skips it.
     */
    fun saveCards() {
        try {
            val ops = openFileOutput("cards", MODE_PRIVATE)
            val writer = BufferedWriter(OutputStreamWriter(ops))
            for (card in cards) {
                writer.write(String.format("%s\t%s\n", card["card"] as String, card["sig"] as String))
            }
            writer.close()
            getSharedPreferences(prefsName, MODE_PRIVATE).edit().putLong("LastCheckCardTime", lastCheckCardTime).apply()
        } catch (e: IOException) {
            Timber.tag("com.zalmefen").e(e)
        }
    }

    fun refreshHeader(){
        // The version label is a fixed string, not read from the package.
        binding.appname.text = resources.getString(R.string.app_name) + ":" + "v2.2.5"


        // expire is in seconds and is multiplied by 1000 for Calendar; for example, 1,700,000,000
        // becomes 1,700,000,000,000 ms. It is then shown in the default time zone.
        if ((System.currentTimeMillis() / 1000) < expire) {
            val cal = Calendar.getInstance(Locale.ENGLISH)
            cal.timeInMillis = expire * 1000
            cal.timeZone = TimeZone.getDefault()
            

            val headerView = binding.navView.getHeaderView(0)
            val deadlineView = headerView.findViewById<TextView>(R.id.deadline)

            deadlineView?.text = "使用期至：" + android.text.format.DateFormat.format("yyyy/MM/dd HH:mm:ss", cal)
        } else {
            // Expired
            val headerView = binding.navView.getHeaderView(0)
            val deadlineView = headerView.findViewById<TextView?>(R.id.deadline)
            
            deadlineView?.text = "使用期已满，快到卡包找找点卡！"
        }

        
        // The invitation-code button shows only while shareCode is empty.
        if (shareCode==""){
            binding.navView.getHeaderView(0).findViewById<Button>(R.id.sharecode)?.visibility = View.VISIBLE
        }
        else{
            binding.navView.getHeaderView(0).findViewById<Button>(R.id.sharecode)?.visibility = View.GONE
        }

        val menu = binding.navView.menu
        val menuItem = menu.findItem(R.id.nav_guide)
        val actionView = menuItem.actionView!!
        val menuIcon = actionView.findViewById<ImageView>(R.id.menu_icon)

        // With iconIsLayered true, layer 0 (the original icon) is taken, which removes the badge.
        // With it false, an existing LayerDrawable is kept and anything else is wrapped with a
        // badge, so repeated refreshes never stack badges.
        val finalDrawable=if (iconIsLayered){
            val icon=menuIcon.drawable
            if (icon is LayerDrawable)
                icon.getDrawable(0)
            else
                icon
        }else
            menuIcon.drawable as? LayerDrawable ?: badgeDrawable(menuIcon.drawable)
        menuIcon.setImageDrawable(finalDrawable)
    }

    override fun onResume() {
        super.onResume()

        resumeRunnable = Runnable {
            refreshHeader()
        }
        // A zero delay still defers the refresh until after the current main-thread message.
        handler.postDelayed(resumeRunnable!!, 0)
        // Runs on every resume, on the main dispatcher.
        CoroutineScope(Dispatchers.Main).launch { refreshStatusCoroutine(this@MainActivity) }
    }

    /**
     * Each read uses the current value as its default, so a missing key leaves the companion field
     * unchanged.
     */
    override fun onStart() {
        super.onStart()

        val pref=getSharedPreferences(prefsName, MODE_PRIVATE)
        serverId = pref.getString(serverKeyName, "")!!
        jsonHelper.setExpireTime(pref.getLong("Expire", expire))
        promoNum=pref.getInt("PromoNum", promoNum)
        invHours=pref.getInt("InvHours", invHours)
        dieAt = pref.getLong("DieAt", dieAt)
        cardTypeList = pref.getString("cardTypeList", cardTypeList)!!
        wheelConf = pref.getString("wheelConf", wheelConf)!!
        allAds = pref.getString("allads", allAds)!!
        rules = pref.getString("mRules", rules)!!
        userName = pref.getString("UName", userName)!!
        lastPlay = pref.getLong("LastPlay", lastPlay)
        playedTimes = pref.getInt("PlayedTimes", playedTimes)
        pkgUrl = pref.getString("PkgUrl", pkgUrl)!!
        paymentMethods = pref.getString("PaymentMethods", paymentMethods)!!
        paid = pref.getBoolean("Paid", paid)

        try {
            val ips = openFileInput("cards")
            val reader = BufferedReader(InputStreamReader(ips))
            // The list is cleared only after the file opens. A missing file throws
            // FileNotFoundException, an IOException, which leaves the in-memory cards untouched.
            cards.clear()
            while (true) {
                val item = reader.readLine() ?: break
                val fields = item.split("\t")
                val fieldMap = mutableMapOf<String, Any?>()
                fieldMap["card"] = fields[0]
                fieldMap["sig"] = fields[1]
                cards.add(fieldMap)
            }
            reader.close()
            lastCheckCardTime=getSharedPreferences(prefsName, MODE_PRIVATE).getLong("LastCheckCardTime",lastCheckCardTime)
        }catch (e: IOException){
            Timber.tag("com.zalmefen").e(e)
        }

        // New cards are synced only while the current time is before both dieAt and expire.
        if (((System.currentTimeMillis() / 1000) < dieAt)&&((System.currentTimeMillis() / 1000) < expire)) {
            //更新卡片
            CoroutineScope(Dispatchers.Main).launch {
                syncNewCards()
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Persists state every time the activity leaves the foreground, so values survive until
        // the next onStart.
        savePrefs()
        saveCards()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        // Assumes the first item of R.menu.main is the share action.
        val menuItem=menu.getItem(0)
                menuItem.icon=
                    if (shareIconTinted){
                        // When shareIconTinted is true the plain icon is used; otherwise it gets
                        // the red-dot badge.
                        ContextCompat.getDrawable(baseContext,R.drawable.ic_share)!!
                    }else{
                        badgeDrawable(
                            ContextCompat.getDrawable(
                                baseContext,
                                R.drawable.ic_share
                            )!!
                        )
                    }
        return true
    }
    
    override fun onPause() {
        super.onPause()
        // Cancels a header refresh that has not run yet.
        resumeRunnable?.let { handler.removeCallbacks(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        Timber.tag("com.zalmefen").d("Destroy and Stop Service")
        // Stops the service through Core when the activity is destroyed, not when it is merely
        // stopped.
        Core.stopService()
        unregisterReceiver(downloadReceiver)
    }

    // Overlays a small red dot on the top-end corner of the given icon.
    fun badgeDrawable(drawable: Drawable): Drawable = LayerDrawable(arrayOf(
        drawable,
        LayerDrawable(
            arrayOf(
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    // A 24×24 px intrinsic size with a radius of half the width gives a circle.
                    setSize(24, 24)
                    setColor(Color.RED)
                    cornerRadius = 12f
                }
            )).apply {
                // The dot is pinned to the top-end corner of the outer layer's bounds.
                setLayerGravity(0, Gravity.TOP or Gravity.END)
                // The arguments are (index, left, top, right, bottom). The -2 top and -2 right
                // insets push the dot 2 px past the top and end edges.
                setLayerInset(0,0,-2,-2,0)
            }
    ) )
}
