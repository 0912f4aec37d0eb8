package databinding

import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar

// View binding of fragment_guide: the page and the loading indicator over it.
class LoadingOverlay(
    val root: FrameLayout,
    val webView: WebView,
    val progress: ProgressBar,
    val flags: Int,
)
