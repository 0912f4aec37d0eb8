/*
 * Checks the back key on the main activity: on home the first press opens the drawer and the
 * second closes it, while on any other destination it pops back to home.
 */
package com.zalmefen

import androidx.core.view.GravityCompat
import androidx.navigation.findNavController
import com.zalmefen.ui.home.HomeFragment
import host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BackTest : AppTestBase() {
    @Test
    fun backOpensTheDrawerOnHomeClosesItAndLeavesOtherScreens() {
        val activity = launch()
        val drawer = activity.binding.drawerLayout
        activity.onBackPressed()
        // The drawer moves by frames, so frames are pumped on the decor view before its open state
        // is read.
        AppHost.frames(activity.window.decorView)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        activity.onBackPressed()
        AppHost.frames(activity.window.decorView)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        navigate(activity, R.id.nav_gift)
        activity.onBackPressed()
        AppHost.settle()
        // After the pop, both the nav controller's destination and the fragment actually shown
        // must be home.
        assertEquals(R.id.nav_home, activity.findNavController(R.id.nav_host_fragment_content_main).currentDestination!!.id)
        assertTrue(current(activity) is HomeFragment)
    }
}
