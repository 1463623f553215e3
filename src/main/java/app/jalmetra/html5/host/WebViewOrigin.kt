package app.jalmetra.html5.host

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.InputStream

/**
 * The address a game's pages load under in the web player: `https://<game>.[HOST]/<path>` ([urlFor]),
 * which the interceptors answer from the game's files, so each game's page has an origin, and so
 * storage, of its own.
 */
object WebViewOrigin {
    const val HOST = "appassets.androidplatform.net"

    /**
     * Readies the games' origins for the runtime's start ([Html5Runtime]): they are answered in the
     * app's process by the interceptors, so there is no port to open and nothing that fails
     * ([initFailureMessage] stays null).
     */
    fun init(context: Context) = Unit

    /** Why [init] failed, for the player's refusal; null, as it can't. */
    fun initFailureMessage(): String? = null

    /** Game [appId]'s address: its app id as a host name under [HOST]. */
    fun urlFor(appId: String): String = "https://" + appId.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-') + ".$HOST/"

    /** The page a game starts at, which the player loads and the root address answers. */
    const val ENTRY_POINT = "index.html"

    /** The game-relative path [uri] asks for ([ENTRY_POINT] for the root); null for an address not under [HOST] or a path with a `..` step. */
    fun pathOf(uri: Uri): String? {
        if (uri.scheme != "https" || uri.host?.endsWith(".$HOST") != true) return null
        val segments = uri.pathSegments
        if (segments.any { it == ".." || '\\' in it }) return null
        return segments.joinToString("/").ifEmpty { ENTRY_POINT }
    }

    /** [path] inside an archive whose pages start at [webRoot]. */
    fun under(webRoot: String, path: String): String = listOf(webRoot.trim('/'), path).filter { it.isNotEmpty() }.joinToString("/")

    /** The answer to a request for [path]: [body] with the MIME type of the path's extension. */
    fun response(path: String, body: InputStream): WebResourceResponse =
        WebResourceResponse(mimeTypeOf(path), null, body).apply { responseHeaders = mapOf("Access-Control-Allow-Origin" to "*") }

    fun mimeTypeOf(path: String): String = MIME_TYPES[path.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"

    private val MIME_TYPES = mapOf(
        "html" to "text/html", "htm" to "text/html", "js" to "text/javascript", "mjs" to "text/javascript", "css" to "text/css",
        "json" to "application/json", "wasm" to "application/wasm", "xml" to "application/xml", "txt" to "text/plain",
        "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "gif" to "image/gif", "webp" to "image/webp",
        "svg" to "image/svg+xml", "ico" to "image/x-icon", "ogg" to "audio/ogg", "mp3" to "audio/mpeg", "wav" to "audio/wav",
        "m4a" to "audio/mp4", "webm" to "video/webm", "mp4" to "video/mp4", "woff" to "font/woff", "woff2" to "font/woff2",
        "ttf" to "font/ttf", "otf" to "font/otf",
    )
}
