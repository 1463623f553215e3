package app.jalmetra.html5.asar

import android.net.Uri
import android.webkit.WebResourceResponse
import app.jalmetra.html5.host.WebViewOrigin

/** Serves an Electron game's pages from its app archive, below its [webRoot]. */
class AsarAssetInterceptor(private val archive: ElectronArchive, private val webRoot: String = "") {
    fun serve(uri: Uri): WebResourceResponse? {
        val path = WebViewOrigin.pathOf(uri) ?: return null
        val bytes = archive.read(WebViewOrigin.under(webRoot, path)) ?: return null
        return WebViewOrigin.response(path, bytes.inputStream())
    }
}
