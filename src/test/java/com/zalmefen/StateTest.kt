/*
 * Checks that the user token, the cards and promoNum survive a restart. After the activity is
 * destroyed, freshProcess resets every MainActivity and SvrCtrl value it touches. The values
 * asserted after the new create and start can therefore come only from what the app stored.
 */
package com.zalmefen

import app.net.SvrCtrl
import host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class StateTest : AppTestBase() {
    @Test
    fun prefsAndCardsFileComeBackAfterARestart() {
        val controller = AppHost.launch()
        AppHost.waitUntil { MainActivity.cards.size == 2 && MainActivity.bannerText.isNotEmpty() }
        val token = SvrCtrl.userToken
        val sigs = MainActivity.cards.map { it["sig"] }
        // This value is set here rather than by the server, so only the app's own storage can
        // bring back 3.
        MainActivity.promoNum = 3
        controller.pause().stop().destroy()
        AppHost.freshProcess(server.base)
        Robolectric.buildActivity(MainActivity::class.java).create().start()
        assertEquals(token, SvrCtrl.userToken)
        assertEquals(sigs, MainActivity.cards.map { it["sig"] })
        assertEquals(3, MainActivity.promoNum)
    }
}
