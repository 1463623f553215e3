package app.jalmetra.service.gog.api

import android.content.Context
import app.jalmetra.PrefManager
import app.jalmetra.service.gog.GogProductDownloads
import app.jalmetra.utils.Net
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton

/** GOG's web API; the graph builds it with what GOGApiClient_Factory passes. */
@Singleton
class GOGApiClient @Inject constructor(
    @ApplicationContext private val context: Context,
    private val parser: GOGManifestParser,
) {
    companion object {
        /** The downloads and DLC of the product [productId] (base URL: [PrefManager.gogApiBaseUrl]). */
        suspend fun getProductDownloads(context: Context, productId: String): Result<GogProductDownloads> =
            getJson("${PrefManager.gogApiBaseUrl.trimEnd('/')}/products/$productId?expand=downloads,expanded_dlcs")
                .map(GogProductDownloads::fromJson)

        /** Resolves a download file's [downlink] to `{downlink, checksum}`. */
        suspend fun resolveDownlink(context: Context, downlink: String): Result<JSONObject> = getJson(downlink)

        private suspend fun getJson(url: String): Result<JSONObject> = withContext(Dispatchers.IO) {
            runCatching {
                Net.http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IOException("HTTP ${response.code} from $url")
                    JSONObject(response.body!!.string())
                }
            }
        }
    }
}
