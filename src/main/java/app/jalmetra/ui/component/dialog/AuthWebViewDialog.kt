/*
 * Shows a web page full-screen inside a dialog, under a top bar whose close button calls onClose,
 * just as dismissing the dialog does. AndroidView's factory creates the WebView once, with a
 * client that reports each page start and each page finish to the callbacks. The update block
 * starts the first load. By default the title is the host part of initialUrl, taken between "://"
 * and the next slash.
 */
package app.jalmetra.ui.component.dialog

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.R
import app.jalmetra.ui.component.ThemedTopBar
import app.jalmetra.ui.theme.ThemedDialogSurface

/**
 * A store's account page in a full-screen web view: [initialUrl] loads while [enabled], every page
 * it goes to is reported to [onUrlEvent] (and to [onPageLoaded] once loaded), and the close button or back calls [onClose].
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun AuthWebViewDialog(
    enabled: Boolean,
    initialUrl: String,
    onClose: () -> Unit,
    onUrlEvent: (String) -> Unit,
    title: String = initialUrl.substringAfter("://").substringBefore('/'),
    onPageLoaded: (WebView, String) -> Unit = { _, _ -> },
) {
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        ThemedDialogSurface(modifier = Modifier.fillMaxSize()) {
            Column {
                ThemedTopBar(
                    title = { Text(title) },
                    navigationIcon = {
                        IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close)) }
                    },
                )
                AndroidView(
                    modifier = Modifier.fillMaxSize(),
                    factory = { context ->
                        WebView(context).apply {
                            // JavaScript and DOM storage are switched on so that pages relying on
                            // scripts and local storage can work.
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            webViewClient = object : WebViewClient() {
                                // Called as each page begins loading, so onUrlEvent sees a URL
                                // before that page's content is shown.
                                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) = onUrlEvent(url)

                                // Hands over the WebView itself, so the caller can act on the
                                // loaded page.
                                override fun onPageFinished(view: WebView, url: String) = onPageLoaded(view, url)
                            }
                        }
                    },
                    update = { view -> if (enabled && view.url == null) view.loadUrl(initialUrl) },
                )
            }
        }
    }
}
