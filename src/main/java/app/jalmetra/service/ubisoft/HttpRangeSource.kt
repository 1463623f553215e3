package app.jalmetra.service.ubisoft

import java.io.EOFException
import java.io.IOException
import kotlin.io.use
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads an installer over HTTP with `Range` requests, expecting 206 answers with a
 * `Content-Range` total. The last answer is kept as a window so nearby reads need no
 * new request.
 */
class HttpRangeSource(
    private val client: OkHttpClient,
    private val url: String,
) : ByteSource {
    /**
     * The window holds the file bytes from windowStart up to windowStart + window.size, as
     * returned by the last fetch.
     */
    private var windowStart = 0L
    private var window = ByteArray(0)

    override val size: Long

    init {
        // Learn the true total, and warm the window in the same round-trip.
        size = fetch(0, INITIAL_WINDOW).also { (bytes, total) ->
            windowStart = 0
            window = bytes
        }.second
    }

    override fun read(position: Long, length: Int): ByteArray {
        if (position < 0 || position + length > size) {
            throw EOFException("read past the end of the installer")
        }
        if (position >= windowStart && position + length <= windowStart + window.size) {
            val from = (position - windowStart).toInt()
            return window.copyOfRange(from, from + length)
        }
        // At least a generous window, so nearby reads (entry lists, string tables) land
        // inside instead of costing another round-trip.
        val want = maxOf(length.toLong(), MIN_WINDOW).coerceAtMost(size - position)
        val (bytes, _) = fetch(position, want)
        windowStart = position
        window = bytes
        return bytes.copyOfRange(0, length)
    }

    private fun fetch(start: Long, length: Long): Pair<ByteArray, Long> {
        // The Range end is inclusive, so start 0 and length 65536 ask for bytes 0-65535.
        val end = start + length - 1
        val request = Request.Builder()
            .url(url)
            .header("Range", "bytes=$start-$end")
            .build()
        client.newCall(request).execute().use { resp ->
            if (resp.code != 206) {
                // A server that ignores Range would hand back an unbounded body — fail
                // before reading it.
                throw IOException("range request answered ${resp.code}")
            }
            // "bytes 0-99/5000" gives 5000; a "*" total does not parse and fails.
            val total = resp.header("Content-Range")
                ?.substringAfterLast('/')?.trim()?.toLongOrNull()
                ?: throw IOException("range answer has no total size")
            val bytes = resp.body?.bytes() ?: throw IOException("range answer has no body")
            // The body must hold exactly the requested range, clipped at the end of the file.
            if (bytes.size.toLong() != minOf(length, total - start)) {
                throw IOException("short range answer")
            }
            return bytes to total
        }
    }

    /**
     * No connection is held: each response is closed by use.
     */
    override fun close() {}

    private companion object {
        const val INITIAL_WINDOW = 1L * 1024 * 1024
        const val MIN_WINDOW = 64L * 1024
    }
}
