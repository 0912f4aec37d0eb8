package com.zalmefen

import com.github.shadowsocks.Core
import host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import status.ConnectionState
import vpn.VpnServices

class StatusTest : AppTestBase() {
    @Test
    fun resumeSyncsNewCardsAndTellsOfThemOffHome() {
        val controller = AppHost.launch()
        val activity = controller.get()
        AppHost.waitUntil { MainActivity.bannerText.isNotEmpty() && activity.lastRetryTime > 0 }
        navigate(activity, R.id.nav_mall)
        friendEntersOurCode()
        val before = MainActivity.cards.size
        // Zeroing lastRetryTime makes the retry due, so the resume below asks the server again.
        activity.lastRetryTime = 0
        controller.pause().resume()
        AppHost.waitUntil { MainActivity.cards.size == before + 1 }
        AppHost.settle()
        assertEquals("惊喜！您已获得流量点卡！", ShadowToast.getTextOfLatestToast())
        val now = System.currentTimeMillis() / 1000
        // After the sync, the next retry lies about 300 s ahead, the interv that api/updatecards
        // returns, and the next load about an hour ahead. Ten seconds of slack each way covers the
        // test's own delay.
        assertTrue(activity.lastRetryTime in now + 290..now + 310)
        assertTrue(activity.lastLoadTime in now + 3590..now + 3610)
    }

    @Test
    fun resumeStopsTheVpnOnceTheTimeHasPassed() {
        val controller = AppHost.launch()
        Core.startService()
        MainActivity.serverId = "{}"
        controller.pause().resume()
        AppHost.settle()
        assertEquals(ConnectionState.Stopped, VpnServices.state)
        assertEquals("", MainActivity.serverId)
    }
}
