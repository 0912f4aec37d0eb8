package com.zalmefen

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import host.AppHost
import java.io.File
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class DownloadTest : AppTestBase() {
    private val apk = "static/apk/com.zalmefen.apk"

    /**
     * Reaches the same server through localhost, so the files are the same but the host string
     * differs from the base.
     */
    private fun otherHost(path: String) = URL(server.base.replace("127.0.0.1", "localhost") + path)

    private fun complete(activity: MainActivity, id: Long) {
        // Sends the broadcast DownloadManager issues when a download ends; settle lets the
        // receiver run.
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        AppHost.settle()
    }

    @Test
    fun anApkOnAnotherHostIsQueuedAndInstalledWhenItsDownloadCompletes() {
        val activity = launch()
        assertTrue(activity.openDownloadUrl(otherHost(apk)))
        val manager = shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // Scans ids 0 to 9 for the one request the app enqueued.
        val id = (0L..9L).first { manager.getRequest(it) != null }
        assertEquals(otherHost(apk).toString(), shadowOf(manager.getRequest(id)).uri.toString())
        assertEquals("开始下载，完成后自动安装。请不要关闭APP。", ShadowToast.getTextOfLatestToast())
        complete(activity, id)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.data.toString().endsWith("/com.zalmefen.apk"))
        AppHost.waitUntil { server.reports.contains("urlrprt ${otherHost(apk)}") }
    }

    @Test
    fun aDownloadWhoseIdIsUnknownInstallsNothing() {
        val activity = launch()
        activity.openDownloadUrl(otherHost(apk))
        // Id 42 matches no enqueued request, so nothing is installed; the url report is still
        // expected.
        complete(activity, 42)
        assertNull(shadowOf(activity).nextStartedActivity)
        AppHost.waitUntil { server.reports.isNotEmpty() }
    }

    @Test
    fun anApkOnASeedHostIsDownloadedDirectlyInstalledAndReported() {
        val activity = launch()
        assertTrue(activity.openDownloadUrl(URL(server.base + apk)))
        AppHost.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).nextStartedActivity.type)
        // The server's body for an APK path is "APK:" plus that path, so the file's content proves
        // it came from this URL.
        assertEquals("APK:$apk", File(activity.filesDir, "com.zalmefen.apk").readText())
        AppHost.waitUntil { server.reports.contains("apkrprt ${server.base}$apk") }
        assertTrue(server.reports.contains("urlrprt ${server.base}$apk"))
    }

    @Test
    fun aNetworkErrorOnASeedHostClosesTheFileAndInstallsNothing() {
        val activity = launch()
        val closedPort = ServerSocket(0).use { it.localPort }
        assertTrue(activity.openDownloadUrl(URL("http://127.0.0.1:$closedPort/$apk")))
        val file = File(activity.filesDir, "com.zalmefen.apk").canonicalPath
        // Reads the targets of this process's open descriptors from /proc/self/fd and skips links
        // that cannot be read.
        fun openFiles() = File("/proc/self/fd").listFiles()!!.mapNotNull { runCatching { Files.readSymbolicLink(it.toPath()).toString() }.getOrNull() }
        println("DBG " + file + " " + openFiles().filter { it.contains("apk") || it.contains("files") })
        // Passes once the APK file no longer appears among the open descriptors, meaning the
        // failed download closed it.
        AppHost.waitUntil(2000) { file !in openFiles() }
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aLinkThatIsNotAnApkOpensTheBrowserChooserOffTheSeeds() {
        val activity = launch()
        assertTrue(activity.openDownloadUrl(otherHost("page.html")))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(otherHost("page.html").toString(), chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.data.toString())
        // The same page on the base host is not opened, and the call returns false.
        assertFalse(activity.openDownloadUrl(URL(server.base + "page.html")))
    }
}
