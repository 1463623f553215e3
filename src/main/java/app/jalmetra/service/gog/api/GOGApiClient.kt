package app.jalmetra.service.gog.api

import android.content.Context
import app.jalmetra.PrefManager
import app.jalmetra.optimize.objects
import app.jalmetra.service.gog.GogProductDownloads
import app.jalmetra.utils.Net
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException
import java.util.zip.InflaterInputStream
import javax.inject.Inject
import javax.inject.Singleton

/** GOG's web API; the graph builds it with what GOGApiClient_Factory passes. */
@Singleton
class GOGApiClient @Inject constructor(
    @ApplicationContext private val context: Context,
    private val parser: GOGManifestParser,
) {
    /** A product's CDN base URLs for [path], as its secure link gives them. */
    data class SecureLink(val urls: List<String>)

    private val contentBase: String get() = PrefManager.gogContentBaseUrl.trimEnd('/')

    /** The Windows builds of [productId], newest first. */
    suspend fun getBuilds(productId: String, generation: Int): Result<List<GogBuild>> =
        getJson("$contentBase/products/$productId/os/windows/builds?generation=$generation").map { json ->
            json.optJSONArray("items").objects().map {
                GogBuild(it.optString("build_id"), it.optString("branch").takeIf { b -> b.isNotEmpty() && b != "null" }, it.optString("link"))
            }
        }

    /** The zlib-compressed JSON at [url] (a build or depot manifest). */
    suspend fun getCompressedJson(url: String): Result<JSONObject> = withContext(Dispatchers.IO) {
        runCatching {
            Net.http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("HTTP ${response.code} from $url")
                JSONObject(InflaterInputStream(response.body!!.byteStream()).readBytes().toString(Charsets.UTF_8))
            }
        }
    }

    /**
     * The CDN base URLs of [gameId]'s content under [path]: each entry's `url_format` with its
     * `parameters` filled in, in the order of their priority.
     */
    suspend fun getSecureLink(gameId: String, path: String, generation: Int): Result<SecureLink> =
        getJson("$contentBase/products/$gameId/secure_link?_version=2&generation=$generation&path=$path").map { json ->
            SecureLink(
                json.optJSONArray("urls").objects().sortedByDescending { it.optInt("priority") }.map { entry ->
                    val params = entry.optJSONObject("parameters") ?: JSONObject()
                    params.keys().asSequence().fold(entry.optString("url_format")) { url, key -> url.replace("{$key}", params.optString(key)) }
                },
            )
        }

    companion object {
        /** The downloads and DLC of the product [productId] (base URL: [PrefManager.gogApiBaseUrl]). */
        suspend fun getProductDownloads(context: Context, productId: String): Result<GogProductDownloads> =
            getJson("${PrefManager.gogApiBaseUrl.trimEnd('/')}/products/$productId?expand=downloads,expanded_dlcs")
                .map(GogProductDownloads::fromJson)

        /** The store details of the product [productId] (title, slug, images, game type). */
        suspend fun getProduct(productId: String): Result<JSONObject> =
            getJson("${PrefManager.gogApiBaseUrl.trimEnd('/')}/products/$productId")

        /** GOG's games-database entry (`game`) of the product [productId] (base URL: [PrefManager.gogGamesDbBaseUrl]). */
        suspend fun getGamesDbGame(productId: String): JSONObject? =
            getJson("${PrefManager.gogGamesDbBaseUrl.trimEnd('/')}/platforms/gog/external_releases/$productId").getOrNull()?.optJSONObject("game")

        /** Resolves a download file's [downlink] to `{downlink, checksum}`. */
        suspend fun resolveDownlink(context: Context, downlink: String): Result<JSONObject> = getJson(downlink)

        internal suspend fun getJson(url: String, accessToken: String? = null): Result<JSONObject> = withContext(Dispatchers.IO) {
            runCatching {
                val request = Request.Builder().url(url).apply { accessToken?.let { header("Authorization", "Bearer $it") } }.build()
                Net.http.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code} from $url")
                    JSONObject(response.body!!.string())
                }
            }
        }
    }
}
