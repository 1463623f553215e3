package app.jalmetra.html5.host

import android.net.Uri
import android.webkit.WebResourceResponse
import app.jalmetra.html5.packed.PackedArchive

/** Serves a game's pages from a packed release (a zip such as NW.js's package.nw, or a c3ab bundle), below its [webRoot]. */
class ZipAssetInterceptor(private val archive: PackedArchive, private val webRoot: String = "") {
    fun serve(uri: Uri): WebResourceResponse? {
        val path = WebViewOrigin.pathOf(uri) ?: return null
        val name = WebViewOrigin.under(webRoot, path)
        // Read whole under the archive's lock: the WebView asks from several threads, and the
        // archive's streams share its state.
        val bytes = synchronized(archive) { archive.open(name)?.use { it.readBytes() } } ?: return null
        return WebViewOrigin.response(path, bytes.inputStream())
    }
}
