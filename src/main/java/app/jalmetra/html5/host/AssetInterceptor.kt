package app.jalmetra.html5.host

import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.File

/** Serves a game's pages from its folder [root]: each path of [WebViewOrigin]'s address, as the file below it. */
class AssetInterceptor(private val root: File) {
    fun serve(uri: Uri): WebResourceResponse? {
        val path = WebViewOrigin.pathOf(uri) ?: return null
        val file = File(root, path).takeIf { it.isFile } ?: return null
        return WebViewOrigin.response(path, file.inputStream())
    }
}
