/*
 * Tests the guide screen, a WebView page reached from the drawer. The PostingWebView shadow
 * records postUrl calls, so the test can check that the app posts the user token as JSON to
 * guide/index, then replay that post to the server. WebViewClient and WebChromeClient callbacks
 * are called directly to check the progress bar, the page container, the drawer badge, link
 * handling and SSL error handling.
 */
package com.zalmefen

import android.graphics.drawable.LayerDrawable
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import app.net.SvrCtrl
import host.AppHost
import java.io.ByteArrayInputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Config(shadows = [GuideTest.PostingWebView::class])
class GuideTest : AppTestBase() {
    // Robolectric's WebView loads nothing: this one keeps what it was asked to post.
    @Implements(WebView::class)
    class PostingWebView : ShadowWebView() {
        @Implementation
        fun postUrl(url: String, postData: ByteArray) {
            // Only the latest post is kept. The field lives in the companion, so the test reads it
            // without a shadow instance.
            posted = url to postData
        }

        companion object {
            var posted: Pair<String, ByteArray>? = null
        }
    }

    private fun guideIcon(activity: MainActivity): ImageView {
        openDrawer(activity)
        return activity.binding.navView.menu.findItem(R.id.nav_guide).actionView!!.findViewById(R.id.menu_icon)
    }

    private fun webView(activity: MainActivity) = activity.findViewById<WebView>(R.id.guidepage)

    // What the WebView would tell its client of an SSL error with this certificate.
    private fun sslError(activity: MainActivity, certificate: X509Certificate): String {
        // Stays "none" if the client calls neither proceed nor cancel.
        var outcome = "none"
        val handler = object : SslErrorHandler() {
            override fun proceed() { outcome = "proceed" }
            override fun cancel() { outcome = "cancel" }
        }
        // The error is always SSL_UNTRUSTED on the server base, so the outcome depends only on the
        // certificate passed in.
        val error = SslError(SslError.SSL_UNTRUSTED, SslCertificate(certificate), server.base)
        shadowOf(webView(activity)).webViewClient.onReceivedSslError(webView(activity), handler, error)
        return outcome
    }

    @Test
    fun theGuidePostsTheTokenShowsProgressClearsTheBadgeAndHandsOnLinks() {
        val activity = launch()
        // A LayerDrawable icon is the guide item with its badge; once the page has finished it
        // must be a plain drawable.
        assertTrue(guideIcon(activity).drawable is LayerDrawable)
        activity.binding.drawerLayout.closeDrawers()
        navigate(activity, R.id.nav_guide)
        val (url, body) = PostingWebView.posted!!
        assertEquals(server.base + "guide/index", url)
        assertEquals(SvrCtrl.userToken, JSONObject(String(body)).getString("utoken"))
        // Replaying the recorded body shows the server accepts it and answers with the guide page.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.doOutput = true
        conn.outputStream.use { it.write(body) }
        assertTrue(conn.inputStream.reader().readText().contains("使用指南"))
        val web = webView(activity)
        val progress = activity.findViewById<ProgressBar>(R.id.progress)
        // Page start plus 60% progress must show the bar at 60, and page finish must hide it and
        // show the page's container.
        shadowOf(web).webViewClient.onPageStarted(web, url, null)
        shadowOf(web).webChromeClient.onProgressChanged(web, 60)
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(60, progress.progress)
        shadowOf(web).webViewClient.onPageFinished(web, url)
        assertEquals(View.GONE, progress.visibility)
        assertEquals(View.VISIBLE, (web.parent as View).visibility)
        assertFalse(guideIcon(activity).drawable is LayerDrawable)
        // A link off the base host goes to a browser chooser. Returning true keeps the WebView
        // from loading it, and a url report follows.
        val link = server.base.replace("127.0.0.1", "localhost") + "help.html"
        fun tap(link: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(link)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertTrue(tap(link))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        AppHost.waitUntil { server.reports.contains("urlrprt $link") }
        // A phone link, a scheme that java.net does not know, is not loaded.
        assertTrue(tap("tel:10086"))
    }

    @Test
    fun anSslErrorProceedsOnlyForACertificateSignedByTheBundledCa() {
        val activity = launch()
        navigate(activity, R.id.nav_guide)
        // The CA bundled as certBytes must itself lead to proceed.
        val ca = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(MainActivity.certBytes))
        assertEquals("proceed", sslError(activity, ca as X509Certificate))
        val store = KeyStore.getInstance(File(System.getProperty("java.home"), "lib/security/cacerts"), "changeit".toCharArray())
        // The first certificate in the JDK's own trust store was not issued by the bundled CA, so
        // it must lead to cancel.
        val other = store.getCertificate(store.aliases().nextElement()) as X509Certificate
        assertEquals("cancel", sslError(activity, other))
    }
}
