package app.jalmetra.utils

import okhttp3.OkHttpClient
import okhttp3.Request

/** Orders CDN base URLs by how they answer. */
object CdnRankingUtils {
    /**
     * [baseUrls] by the time each takes to answer a HEAD request, fastest first; those that don't
     * answer follow, in their given order.
     */
    fun rankBaseUrlsByHeadProbe(baseUrls: List<String>, client: OkHttpClient, userAgent: String): List<String> {
        val timed = baseUrls.map { url ->
            val started = System.nanoTime()
            val answered = runCatching {
                client.newCall(Request.Builder().url(url).head().header("User-Agent", userAgent).build()).execute().close()
            }.isSuccess
            url to if (answered) System.nanoTime() - started else Long.MAX_VALUE
        }
        return timed.sortedBy { it.second }.map { it.first }
    }
}
