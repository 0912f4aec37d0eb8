// The start: the server replacement on 127.0.0.1, then the app under the host stand-in, printing
// what the window shows. Run by the README's start command.
package start

import android.view.Gravity
import com.zalmefen.R
import host.AppHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.AppServer

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = AppServer(System.getProperty("zalmefen.port", "8787").toInt())
        try {
            AppHost.freshProcess(server.base)
            val activity = AppHost.launch().get()
            AppHost.advance(2)
            println("== home screen")
            AppHost.texts(activity.findViewById(R.id.nav_host_fragment_content_main)).forEach { println(it) }
            activity.binding.drawerLayout.openDrawer(Gravity.LEFT)
            AppHost.frames(activity.window.decorView)
            println("== drawer header")
            AppHost.texts(activity.binding.navView.getHeaderView(0)).forEach { println(it) }
        } finally {
            server.stop()
        }
    }
}
