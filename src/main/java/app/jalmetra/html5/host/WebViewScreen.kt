package app.jalmetra.html5.host

import android.annotation.SuppressLint
import android.net.Uri
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import app.jalmetra.html5.diag.Html5DebugRun

/**
 * The web player's screen: the game's page at [origin] (its [WebViewOrigin]) in a WebView whose
 * requests [source] answers; back leaves, and so does a renderer that dies ([onRendererGone] is
 * told first). [session] composes beside the page, with its WebView; [overlay] lies over the page,
 * which takes the touches the overlay leaves. The page finds each of [javascriptInterfaces] under its name.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebViewScreen(
    origin: String,
    source: (Uri) -> WebResourceResponse?,
    onRendererGone: () -> Unit,
    onExit: () -> Unit,
    overlay: View? = null,
    javascriptInterfaces: Map<String, Any> = emptyMap(),
    session: @Composable (WebView) -> Unit = {},
) {
    BackHandler(onBack = onExit)
    val context = LocalContext.current
    val webView = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            // The page's console goes to a debug run, when one records.
            webChromeClient = object : WebChromeClient() {
                override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                    Html5DebugRun.onConsoleMessage(message)
                    return false
                }
            }
            webViewClient = object : WebViewClient() {
                override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? = source(request.url)

                override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                    onRendererGone()
                    onExit()
                    return true
                }
            }
            javascriptInterfaces.forEach { (name, bridge) -> addJavascriptInterface(bridge, name) }
            loadUrl(origin + WebViewOrigin.ENTRY_POINT)
        }
    }
    AndroidView(modifier = Modifier.fillMaxSize(), factory = { if (overlay == null) webView else FrameLayout(it).apply { addView(webView); addView(overlay) } })
    // What the session keeps while the page runs (its input, its teardown).
    session(webView)
}
