package app.jalmetra.html5.diag

import android.webkit.JavascriptInterface
import android.webkit.WebView

class ProbeBridge(private val view: WebView, private val onReport: (String) -> Unit) {
    @JavascriptInterface
    fun report(json: String) {
        view.post { onReport(json) }
    }
}
