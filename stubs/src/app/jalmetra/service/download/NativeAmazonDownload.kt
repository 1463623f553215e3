// Stand-in for the native Amazon downloader (a JNI library with no source here), the other side of
// NativeAmazonDownloadListener: on a thread of its own it fetches the game's manifest from Amazon's
// servers (the stand-in at [baseUrl], with the session's token), then each file, checks it against
// the manifest's SHA-256, writes it and reports progress and a log line; onComplete ends it, with
// the first error.
package app.jalmetra.service.download

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import kotlin.concurrent.thread
import org.json.JSONObject

object NativeAmazonDownload {
    fun start(installDir: String, baseUrl: String, token: String, productId: String, listener: NativeAmazonDownloadListener) {
        fun get(path: String): ByteArray {
            val connection = URL("${baseUrl.trimEnd('/')}/$path").openConnection() as HttpURLConnection
            connection.setRequestProperty("Authorization", "Bearer $token")
            try {
                if (connection.responseCode != 200) throw IOException("Amazon refused $path: ${connection.responseCode}")
                return connection.inputStream.use { it.readBytes() }
            } finally {
                connection.disconnect()
            }
        }
        fun encode(text: String) = URLEncoder.encode(text, "UTF-8").replace("+", "%20")
        thread(name = "amazon-download-$productId", isDaemon = true) {
            var written = 0L
            val error = runCatching {
                val files = JSONObject(get("manifest/${encode(productId)}").toString(Charsets.UTF_8)).getJSONArray("files").let { a -> (0 until a.length()).map(a::getJSONObject) }
                val total = files.sumOf { it.getLong("size") }
                files.forEachIndexed { index, file ->
                    val path = file.getString("path")
                    val bytes = get("file/${encode(productId)}/${encode(path)}")
                    val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
                    if (sha != file.getString("sha256")) throw IOException("$path failed its check")
                    File(installDir, path).apply { parentFile?.mkdirs() }.writeBytes(bytes)
                    written += bytes.size
                    listener.onLog("$path: ${bytes.size} bytes")
                    listener.onProgress(written, total, index + 1L, files.size.toLong())
                }
            }.exceptionOrNull()
            listener.onComplete(error == null, error?.message, written)
        }
    }
}
