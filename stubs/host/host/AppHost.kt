// Host stand-in: Robolectric plays Android for the app. This does the system's part that Robolectric
// leaves out (binding the VPN stand-in's service, a fresh process's static state), starts
// MainActivity as the launcher would, runs the main looper, and reads what the window shows.
package host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import app.net.SvrCtrl
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.VpnService
import com.zalmefen.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

object AppHost {
    // A new process: the app's static state as the first commit initialises it, seeded at seed.
    fun freshProcess(seed: String) {
        SvrCtrl.applySeeds("[\"$seed\"]")
        SvrCtrl.userToken = ""
        MainActivity.cards.clear()
        MainActivity.expire = 0
        MainActivity.dieAt = 0
        MainActivity.paid = false
        MainActivity.userName = ""
        MainActivity.shareCode = ""
        MainActivity.bannerText = ""
        MainActivity.serverId = ""
        MainActivity.noticeText = ""
        MainActivity.promoNum = 0
        MainActivity.invHours = 0
        MainActivity.lastCheckCardTime = 0
        MainActivity.minVersion.fill(0)
        MainActivity.pkgUrl = SvrCtrl.getUrl(SvrCtrl.buildPath("static", "apk", "com.zalmefen.apk")).toString()
        Core.stopService()
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
    }

    fun launch(): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication() as Application
        val binder = Robolectric.setupService(VpnService::class.java).onBind(Intent())
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, VpnService::class.java), binder)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        return controller
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Runs the main looper until cond holds, while the app's server calls come back.
    fun waitUntil(timeoutMillis: Long = 10000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    // Runs the main looper until nothing more arrives for a while.
    fun settle(quietMillis: Long = 400) {
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() - quietSince < quietMillis) {
            if (!shadowOf(Looper.getMainLooper()).isIdle) quietSince = System.currentTimeMillis()
            idle()
            Thread.sleep(20)
        }
    }

    fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    // Robolectric draws nothing, and views such as DrawerLayout move their animations in
    // computeScroll while drawing: run a second of frames, as the display would.
    fun frames(root: View) {
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            computeScroll(root)
        }
    }

    private fun computeScroll(view: View) {
        view.computeScroll()
        if (view is ViewGroup) (0 until view.childCount).forEach { computeScroll(view.getChildAt(it)) }
    }

    // The texts of the visible views under view, in layout order.
    fun texts(view: View): List<String> {
        if (!view.isShown) return emptyList()
        if (view is TextView) return listOf(view.text.toString()).filter { it.isNotBlank() }
        if (view is ViewGroup) return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        return emptyList()
    }
}
