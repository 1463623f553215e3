/*
 * Downloads a font into memory for the RemoteFonts fetcher interface. get walks the redirect chain
 * itself in a loop and builds a new request for each hop. It uses a shared, lazily built client
 * that has redirects and cookies turned off and has bounded timeouts. Size is capped twice: first
 * against the declared content length, then against the bytes actually read.
 */
package app.jalmetra.theme

import app.jalmetra.utils.Net
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.CookieJar
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

/**
 * Fetches a font URL a theme pulled in through OkHttp, over https only, following redirects by hand
 * up to [MAX_REDIRECTS] times.
 */
object RemoteFontFetcher : RemoteFonts.Fetcher {
    /**
     * Allows three redirects, so the loop below makes at most four requests.
     */
    private const val MAX_REDIRECTS = 3

    private const val USER_AGENT = "Mozilla/5.0"

    /**
     * Built on first use from the shared Net.http client. Turning off OkHttp's own redirect
     * handling is what lets every hop pass the https check in get.
     */
    private val client by lazy {
        Net.http.newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .cookieJar(CookieJar.NO_COOKIES)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Returns the body bytes of the first successful response. It throws IOException for a
     * non-https or unparsable url, a redirect without Location, an error status, an oversized
     * body, or too many redirects.
     */
    override fun get(url: String, maxBytes: Long): ByteArray {
        var current = url
        repeat(MAX_REDIRECTS + 1) {
            // Checked per hop, since redirects are followed here rather than by OkHttp.
            if (!RemoteFonts.isHttps(current)) throw IOException("Not an https url: $current")
            val request = Request.Builder().url(current.toHttpUrlOrNull() ?: throw IOException("Bad url: $current"))
                .header("User-Agent", USER_AGENT)
                .build()
            val nextUrl = client.newCall(request).execute().use { response ->
                when {
                    response.isRedirect -> {
                        val location = response.header("Location")
                        // A relative Location, such as a bare path, is resolved against the url
                        // that was just requested.
                        val next = location?.let { response.request.url.resolve(it)?.toString() }
                            ?: throw IOException("Redirect without a location from $current")
                        next
                    }

                    !response.isSuccessful -> throw IOException("HTTP ${response.code} for $current")

                    else -> {
                        val body = response.body ?: throw IOException("Empty response for $current")
                        // contentLength is -1 when unknown, so this only rejects bodies whose
                        // declared length is over the cap. The read loop below enforces the cap
                        // for the rest.
                        if (body.contentLength() > maxBytes) throw IOException("$current is larger than $maxBytes bytes")
                        // This return exits get itself from inside the inline use and repeat
                        // lambdas.
                        return body.byteStream().use { stream ->
                            val out = ByteArrayOutputStream()
                            val buffer = ByteArray(64 * 1024)
                            var total = 0L
                            while (true) {
                                val read = stream.read(buffer)
                                if (read < 0) break
                                total += read
                                // Checked before writing. With a maxBytes of 100, a 150-byte
                                // stream fails as soon as the running total passes 100, without
                                // buffering the whole stream.
                                if (total > maxBytes) throw IOException("$current is larger than $maxBytes bytes")
                                out.write(buffer, 0, read)
                            }
                            out.toByteArray()
                        }
                    }
                }
            }
            current = nextUrl
        }
        // Reached only when all four iterations ended in a redirect.
        throw IOException("Too many redirects for $url")
    }
}
