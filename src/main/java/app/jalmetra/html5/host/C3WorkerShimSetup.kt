package app.jalmetra.html5.host

import android.webkit.WebView

/**
 * Construct's worker mode in the web player (a profile with `workerShim`): leaving asks the page's
 * workers, which the worker-install shim keeps, to flush what they hold.
 */
class C3WorkerShimSetup {
    fun kickOffExitFlush(webView: WebView) {
        webView.evaluateJavascript("window.__jalmetra && __jalmetra.flushWorkers && __jalmetra.flushWorkers()", null)
    }
}
