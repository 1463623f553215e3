package app.jalmetra.html5.diag

import android.graphics.Color
import android.webkit.WebView
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun Html5ProbeWebView(onReport: (String) -> Unit) {
    val latestOnReport by rememberUpdatedState(onReport)
    AndroidView(
        modifier = Modifier.size(1.dp),
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                setBackgroundColor(Color.BLACK)

                addJavascriptInterface(
                    ProbeBridge(this) { report -> latestOnReport(report) },
                    "__gnDiagBridge",
                )

                val probeJs = context.assets.open("html5/diag/probe.js")
                    .bufferedReader().use { it.readText() }
                loadDataWithBaseURL(
                    "http://gn-diag.localhost/",
                    "<!doctype html><html><body style=\"margin:0;background:#000\"><script>$probeJs</script></body></html>",
                    "text/html",
                    "utf-8",
                    null,
                )
            }
        },
        onRelease = { it.destroy() },
    )
}
