/*
 * Checks the home screen: the countdown drawn from MainActivity.dieAt, the upgrade snackbar shown
 * when the server's minimum version is above the app's, and the new-card snackbar and fab that
 * lead to the card pack. Snackbar texts are read from the coordinator layout, and action buttons
 * are found by a recursive search for a Button with the given text.
 */
package com.zalmefen

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.navigation.findNavController
import com.zalmefen.ui.home.HomeFragment
import host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeTest : AppTestBase() {
    private fun destination(activity: MainActivity) =
        activity.findNavController(R.id.nav_host_fragment_content_main).currentDestination!!.id

    private fun snackbarTexts(activity: MainActivity) = AppHost.texts(activity.findViewById(R.id.clayout))

    private fun clickAction(activity: MainActivity, text: String) {
        // Depth-first over the view tree; returns the first Button whose text matches, or null.
        fun find(view: View): Button? = when {
            view is Button && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(activity.findViewById(R.id.clayout))!!.performClick()
        AppHost.settle()
    }

    @Test
    fun remainingTimeCountsDownFromDieAt() {
        val activity = launch()
        // 90061 seconds is 86400 + 3600 + 60 + 1, that is one day, one hour, one minute and one
        // second ahead.
        MainActivity.dieAt = System.currentTimeMillis() / 1000 + 90061
        // One tick redraws the countdown. The seconds field may then read 0 or 1, depending on
        // where the second boundary fell.
        AppHost.advance(1)
        val shown = listOf(R.id.usertime_day, R.id.usertime_hour, R.id.usertime_minute, R.id.usertime_second)
            .map { activity.findViewById<TextView>(it).text.toString().toInt() }
        assertEquals(listOf(1, 1, 1), shown.take(3))
        assertTrue(shown[3] in 0..1)
    }

    @Test
    fun aNewerMinimumVersionAsksToUpgradeAndItsActionOpensTheGuide() {
        server.minVersion = listOf(2, 3, 0)
        val activity = launch()
        AppHost.waitUntil { MainActivity.minVersion[1] == 3 }
        // The app reports itself as 2.2.5, so a minimum of 2.3.0 is newer and triggers the upgrade
        // text.
        assertTrue(snackbarTexts(activity).contains("新版本v2.3.0已发布，当前版本v2.2.5即将停止服务。请立即升级！"))
        clickAction(activity, "前往升级")
        assertEquals(R.id.nav_guide, destination(activity))
    }

    @Test
    fun versionsAreComparedAsOneNumber() {
        // Read as one number, 2.1.9 is 219 against the app's 225, so no upgrade is asked even
        // though its last part, 9, exceeds 5.
        server.minVersion = listOf(2, 1, 9)
        val activity = launch()
        AppHost.waitUntil { MainActivity.minVersion[2] == 9 }
        (current(activity) as HomeFragment).checkAppVersion()
        AppHost.settle()
        assertFalse(snackbarTexts(activity).any { it.startsWith("新版本") })
    }

    @Test
    fun aNewCardSnackbarLeadsToTheCardPackAndSoDoesTheFab() {
        val activity = launch()
        assertTrue(snackbarTexts(activity).contains("惊喜！您已获得流量点卡！"))
        clickAction(activity, "前往查看")
        assertEquals(R.id.nav_gift, destination(activity))
        activity.onBackPressed()
        AppHost.settle()
        activity.findViewById<View>(R.id.fab).performClick()
        AppHost.settle()
        assertEquals(R.id.nav_gift, destination(activity))
    }
}
