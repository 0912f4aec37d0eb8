/*
 * Runs each Robolectric test against a fresh AppServer, whose base URL goes to
 * AppHost.freshProcess before the app starts, and stops that server after the test. Subclasses
 * call launch to get the started MainActivity, then use the helpers to read the shown fragment,
 * navigate, open the drawer or have the server issue the app user a card. Each helper that changes
 * the UI pumps AppHost afterwards, so the assertions that follow see the settled state.
 */
package com.zalmefen

import android.view.Gravity
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import app.net.SvrCtrl
import host.AppHost
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import server.AppServer

// Each test: a fresh process, the server replacement on a free port, the app started by the host.
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: AppServer

    @Before
    fun startServer() {
        server = AppServer()
        AppHost.freshProcess(server.base)
    }

    @After
    fun stopServer() = server.stop()

    fun launch(): MainActivity = AppHost.launch().get()

    /**
     * The primary navigation fragment of the NavHostFragment is the current destination's
     * fragment; null if the host is missing.
     */
    fun current(activity: MainActivity): Fragment? = activity.supportFragmentManager
        .findFragmentById(R.id.nav_host_fragment_content_main)?.childFragmentManager?.primaryNavigationFragment

    fun navigate(activity: MainActivity, id: Int) {
        activity.findNavController(R.id.nav_host_fragment_content_main).navigate(id)
        AppHost.settle()
    }

    // Another device's new user enters the app user's invite code: the server issues the app user a card.
    fun friendEntersOurCode() = runBlocking {
        // The friend is a new user made by api/init, and only its utoken is kept. bannerText must
        // already hold the app user's code, so callers first wait for it to be non-empty.
        val friend = JSONObject(SvrCtrl.postJson("api/init", emptyMap())).getString("utoken")
        SvrCtrl.postJson("api/invr", mapOf("utoken" to friend, "invr" to MainActivity.bannerText))
    }

    fun openDrawer(activity: MainActivity) {
        activity.binding.drawerLayout.openDrawer(Gravity.LEFT)
        AppHost.frames(activity.window.decorView)
    }
}
