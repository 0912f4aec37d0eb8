/*
 * Runs a periodic refresh driven by timestamps in epoch seconds. Once lastRetryTime is due, cards
 * are reloaded, through the Melmera fragment if it is showing and otherwise through syncNewCards.
 * The returned time becomes the next retry point. Once lastLoadTime is due, it is pushed an hour
 * ahead, and package info, card types, payment methods, rules, the notice and seeds are fetched
 * again. The core service is then stopped if dieAt or expire has passed. Connection failures are
 * logged and the run ends.
 */
package app.account

import android.widget.Toast
import androidx.fragment.app.Fragment
import com.github.shadowsocks.Core
import logging.Logger2
import app.net.SvrCtrl as SeedManager
import com.zalmefen.MainActivity
import com.zalmefen.R
import com.zalmefen.ui.melmera.MelmeraFragment
import com.zalmefen.ui.home.HomeFragment
import java.net.ConnectException

suspend fun refreshStatusCoroutine(activity: MainActivity){
    try {
        // Because the test is <=, a retry time equal to the current second already triggers.
        if (activity.lastRetryTime <= System.currentTimeMillis() / 1000) {
            //Fetch new cards
            val hostFragment: Fragment? = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main)
            // If the host fragment is not found this is null, and the else branch runs.
            val currentFragment = hostFragment?.childFragmentManager?.primaryNavigationFragment
            if (currentFragment is MelmeraFragment) {
                activity.lastRetryTime = currentFragment.loadCards()
            } else {
                activity.lastRetryTime = activity.syncNewCards()
                // A newer card shows the bonus dialog when Home is visible and a toast otherwise.
                if (activity.hasNewerCard()) {
                    if (currentFragment is HomeFragment) {
                        HomeFragment.showBonusDialog(currentFragment)
                    } else {
                        Toast.makeText(activity.baseContext, "惊喜！您已获得流量点卡！", Toast.LENGTH_LONG)
                            .show()
                    }
                }
            }
            // The save runs after either branch, so the new lastRetryTime is kept.
            activity.savePrefs()
            activity.saveCards()
        }
        if (activity.lastLoadTime < System.currentTimeMillis() / 1000) {
            // For example, now = 1000 gives 4600. The time is set before the fetches, so a
            // ConnectException among them still waits the full hour.
            activity.lastLoadTime = System.currentTimeMillis() / 1000 + 3600
            activity.fetchPackageInfo()
            activity.fetchCardTypes()
            activity.fetchPaymentMethods()
            activity.fetchRules()
            activity.fetchNotice()
            SeedManager.refreshSeeds()
        }
        // Stop the core once either deadline has passed
        if (MainActivity.dieAt < System.currentTimeMillis() / 1000 || MainActivity.expire < System.currentTimeMillis() / 1000) {
            Core.stopService()
            MainActivity.serverId = ""
        }
    } catch (ex: ConnectException) {
        val logger = Logger2.logger
        logger.setTag("com.zalmefen")
        logger.log("Network error")
    }
}
