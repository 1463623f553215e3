package app.jalmetra.service

import `in`.dragonbra.javasteam.steam.handlers.steamapps.PICSProductInfo
import `in`.dragonbra.javasteam.types.KeyValue

import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import timber.log.Timber

/**
 * Resolves the [KeyValue] tree for a Steam app's PICS ``appinfo``, falling back to an HTTP fetch when the
 * product info arrives without key values.
 */
object PicsAppInfo {

    private val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** Host used to build the per-sha appinfo URL when the product info carries no ``httpUri``. */
    private const val FALLBACK_APPINFO_HOST = "clientconfig.akamai.steamstatic.com"

    /**
     * Builds this product info's appinfo [KeyValue]: the direct ``keyValues`` when present, otherwise the
     * appinfo fetched over HTTP from ``httpUri``, or from [FALLBACK_APPINFO_HOST] by sha hash when no
     * ``httpUri`` was given. Returns `null` when neither is available or the fetch fails.
     */
    suspend fun PICSProductInfo.resolveAppKeyValues(): KeyValue? {
        val productInfo = this
        if (productInfo.keyValues.children.isNotEmpty()) return productInfo.keyValues

        // Each byte becomes two lowercase hex digits, so bytes 0x0a, 0xff give "0aff". An empty
        // hash counts as absent.
        val shaHex = productInfo.shaHash?.takeIf { it.isNotEmpty() }?.joinToString("") { "%02x".format(it) }
        // A provided httpUri always wins over the sha-built URL.
        val uri = productInfo.httpUri ?: shaHex?.let {
            java.net.URI.create("https://$FALLBACK_APPINFO_HOST/appinfo/${productInfo.id}/sha/$it.txt.gz")
        }
        if (uri == null) {
            Timber.w(
                "PICS app ${productInfo.id} came back without data (missingToken=${productInfo.isMissingToken}, "
                    + "useHttp=${productInfo.isUseHttp}, onlyPublic=${productInfo.isOnlyPublic}, "
                    + "changeNumber=${productInfo.changeNumber})",
            )
            return null
        }

        // execute() blocks, so the call runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url(uri.toString())
                    .get()
                    .build()
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Timber.w("PICS app ${productInfo.id}: HTTP appinfo fetch failed with ${response.code} for $uri")
                        // Returning null from use still closes the response.
                        return@use null
                    }
                    val body = response.body ?: return@use null
                    val bytes = decompressIfGzip(body.byteStream()).use { it.readBytes() }
                    // Trim trailing 0x00 bytes before parsing.
                    var end = bytes.size
                    // Example: a 10-byte body ending in two 0x00 bytes parses only its first 8
                    // bytes. An all-zero body leaves end at 0 and falls to the empty-KeyValue
                    // branch.
                    while (end > 0 && bytes[end - 1] == 0.toByte()) end--
                    val keyValue = KeyValue()
                    val ok = java.io.ByteArrayInputStream(bytes, 0, end)
                        .use { keyValue.readAsText(it) }
                    if (ok && keyValue.children.isNotEmpty()) {
                        Timber.d("PICS app ${productInfo.id}: appinfo loaded over HTTP (changeNumber=${productInfo.changeNumber})")
                        keyValue
                    } else {
                        Timber.w("PICS app ${productInfo.id}: HTTP appinfo from $uri parsed to an empty KeyValue")
                        null
                    }
                }
            } catch (e: Exception) {
                // Timeouts, I/O and parse errors all end here as null rather than propagating.
                Timber.w(e, "PICS app ${productInfo.id}: HTTP appinfo fetch threw for $uri")
                null
            }
        }
    }

    /**
     * Wraps [raw] in a gzip decoder when the stream opens with the gzip magic bytes (`1f 8b`) and
     * returns the buffered stream unchanged otherwise.
     */
    private fun decompressIfGzip(raw: java.io.InputStream): java.io.InputStream {
        val buffered = java.io.BufferedInputStream(raw)
        // Marking before sniffing lets reset() replay both bytes, so the gzip decoder or the
        // caller still sees the stream from its start. On an empty or one-byte body, read()
        // returns -1 and the stream is passed through unchanged.
        buffered.mark(2)
        val b1 = buffered.read()
        val b2 = buffered.read()
        buffered.reset()
        return if (b1 == 0x1f && b2 == 0x8b) GZIPInputStream(buffered) else buffered
    }
}
