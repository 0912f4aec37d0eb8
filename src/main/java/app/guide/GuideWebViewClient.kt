/*
 * Drives the WebView that shows the guide pages: it toggles the fragment's progress bar around
 * each page load, checks failing TLS certificates against an optional supplied certificate, blanks
 * favicon requests, and hands every link navigation to the hosting MainActivity. The SSL path
 * reads the server certificate from the error, accepts it only if its signature verifies against
 * the supplied certificate's public key, and otherwise falls back to the base WebViewClient
 * handling. Errors are only logged through Logger2, each log call preceded by setting its tag.
 */
package app.guide

import android.graphics.Bitmap
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.zalmefen.MainActivity
import com.zalmefen.ui.guide.GuideFragment
import logging.Logger2
import java.net.MalformedURLException
import java.net.URL
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.SignatureException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory

/**
 * When certificate is null, no SSL error is ever accepted here and each one goes to the base class
 * handling.
 */
class GuideWebViewClient(
    private val certificate: java.security.cert.Certificate?,
    private val fragment: GuideFragment
) : WebViewClient() {

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // The loading indicator is shown while a page loads and hidden once it finishes.
        fragment.binding?.progress?.visibility = View.GONE
    }
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        fragment.binding?.progress?.visibility = View.VISIBLE
    }

    override fun onReceivedSslError(
        view: WebView, handler: SslErrorHandler, error: SslError
    ) {
        // Only the primary error picks the message, so any other code, such as an invalid date or
        // a generic invalid certificate, gets the generic text.
        val message = when (error.primaryError) {
            SslError.SSL_NOTYETVALID -> "The certificate is not yet valid."
            SslError.SSL_EXPIRED -> "The certificate has expired."
            SslError.SSL_IDMISMATCH -> "The certificate Hostname mismatch."
            SslError.SSL_UNTRUSTED -> "The certificate authority is not trusted by the OS."
            else -> "SSL Certificate error."
        }
        Logger2.tag("com.zalmefen")
        Logger2.log(message)

        // The encoded X.509 bytes come out of the SslCertificate saved-state bundle; if that entry
        // is missing or fails to parse, cert stays null and the load gets default handling.
        val cert = SslCertificate.saveState(error.certificate).getByteArray("x509-certificate")
            ?.let {
                try {
                    CertificateFactory.getInstance("X.509")
                        .generateCertificate(it.inputStream())
                } catch (_: CertificateException) {
                    null
                }
            }
        if (cert != null && certificate != null) {
            try {
                // verify succeeds only if cert was signed with the private key matching the
                // supplied certificate; proceed() then continues the load whatever the primary
                // error was.
                cert.verify(certificate.publicKey)
                handler.proceed()
                return
            } catch (e: Exception) {
                // Only the checked exceptions that verify can throw fall back to default handling
                // and a warning; anything else is rethrown out of the callback.
                when (e) {
                    is CertificateException, is NoSuchAlgorithmException, is InvalidKeyException,
                    is NoSuchProviderException, is SignatureException -> {
                        super.onReceivedSslError(view, handler, error)
                        Logger2.tag("com.zalmefen")
                        Logger2.warn(e)
                    }
                    else -> throw e
                }
            }
        } else {
            super.onReceivedSslError(view, handler, error)
        }
    }

    /**
     * Load errors are only logged; the progress bar and page content are left as they are.
     */
    override fun onReceivedError(
        view: WebView?, errorCode: Int, description: String, failingUrl: String?
    ) {
        Logger2.tag("com.zalmefen")
        Logger2.log(description)
    }

    override fun shouldInterceptRequest(
        view: WebView?, request: WebResourceRequest?
    ): WebResourceResponse? {// favicon requests get an empty response
        return if (request?.url?.lastPathSegment == "favicon.ico") {
            WebResourceResponse("image/png", null, null)
        } else {
            super.shouldInterceptRequest(view, request)
        }
    }


    override fun shouldOverrideUrlLoading(hookView: WebView?, hookRequest: WebResourceRequest): Boolean {
        // Every link navigation goes to openDownloadUrl, and its result decides whether the
        // WebView also loads it. A link whose scheme java.net does not recognise is not loaded.
        return try {
            (fragment.activity as MainActivity).openDownloadUrl(URL(hookRequest.url.toString()))
        } catch (e: MalformedURLException) {
            true
        }
    }
}
