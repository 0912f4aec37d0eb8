package guide

import android.webkit.WebChromeClient
import android.webkit.WebView
import com.zalmefen.ui.guide.GuideFragment

// Shows the guide page's load progress on the loading indicator.
class GuideChromeClient(private val kind: Int, private val fragment: GuideFragment) : WebChromeClient() {
    override fun onProgressChanged(view: WebView, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        fragment.binding?.progress?.progress = newProgress
    }
}
