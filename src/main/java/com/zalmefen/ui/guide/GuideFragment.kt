/*
 * Inflates the guide layout, checks that it holds a web view and a progress bar, wraps them in a
 * LoadingOverlay and loads the guide page with a POST that carries the user token as JSON. The
 * X.509 certificate parsed from MainActivity.certBytes goes to GuideWebViewClient together with
 * the fragment, and GuideChromeClient also receives the fragment. binding is set once onCreateView
 * succeeds and cleared in onDestroyView, so it is non-null only while the view exists.
 */
package com.zalmefen.ui.guide

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBindings
import guide.GuideChromeClient
import guide.GuideViewModel
import app.guide.GuideWebViewClient
import app.net.SvrCtrl as SeedManager
import com.zalmefen.MainActivity
import com.zalmefen.R
import logging.Logger2
import databinding.LoadingOverlay
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import org.json.JSONObject

class GuideFragment : Fragment() {

    var binding: LoadingOverlay? = null

    override fun onCreateView(

            inflater: LayoutInflater, container: ViewGroup?,

            savedInstanceState: Bundle?

    ): View {
        val guideViewModel =
            ViewModelProvider(this).get(GuideViewModel::class.java)

        val view = inflater.inflate(R.layout.fragment_guide, container, false)
        // 依次检查布局中必需的控件
        var missingId = R.id.guidepage
        val webView = ViewBindings.findChildViewById<WebView>(view, R.id.guidepage)
        if (webView != null) {
            missingId = R.id.progress
            val progress = ViewBindings.findChildViewById<ProgressBar>(view, R.id.progress)
            if (progress != null) {
                // The cast requires the layout root to be a FrameLayout; any other root type
                // throws ClassCastException.
                val root = view as FrameLayout
                binding = LoadingOverlay(root, webView, progress, 0)
                // Throws ClassCastException if the host activity is not MainActivity.
                val mainActivity = activity as MainActivity

                mainActivity.iconIsLayered = true

                val certFactory = CertificateFactory.getInstance("X.509")
                val trustedCert = certFactory.generateCertificate(ByteArrayInputStream(MainActivity.certBytes))

                binding!!.webView.webChromeClient = GuideChromeClient(0, this)
                binding!!.webView.webViewClient = GuideWebViewClient(trustedCert, this)
                binding!!.webView.settings.javaScriptEnabled = true
                // The URL is built from the path segments "guide" and "index".
                val url = SeedManager.getUrl(SeedManager.buildPath("guide", "index"))
                val payload = mapOf("utoken" to SeedManager.userToken)
                val logger = Logger2.log
                logger.tag("com.zalmefen")
                logger.debug(url.toString())
                // postUrl sends the request as a POST whose body is the UTF-8 bytes of a JSON
                // object such as {"utoken":"…"}.
                binding!!.webView.postUrl(url.toString(), JSONObject(payload).toString().toByteArray())

                return root
            }
        }
        // Reached only when a lookup returned null; getResourceName turns the numeric id into its
        // readable resource name for the message.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)

    }

    override fun onDestroyView() {

        super.onDestroyView()

        // Clearing the reference means no code reaches the destroyed views through binding.
        binding = null

    }

}
