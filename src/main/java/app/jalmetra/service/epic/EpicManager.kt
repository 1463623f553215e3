package app.jalmetra.service.epic

import android.content.Context
import app.jalmetra.PrefManager
import app.jalmetra.data.EpicGame
import app.jalmetra.db.dao.EpicGameDao
import app.jalmetra.utils.Net
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** The Epic library as the database holds it, and the store's launcher and catalog services it is filled from. */
@Singleton
class EpicManager @Inject constructor(private val epicGameDao: EpicGameDao) {
    /** A CDN a build's files come from: [baseUrl] (scheme and host), the build's [cloudDir], and the query a chunk's URL ends with. */
    data class CdnUrl(val baseUrl: String, val cloudDir: String, val authParams: String)

    /** The Live build of an app: its version and the manifest's URLs, one per CDN. */
    class LiveBuild(val buildVersion: String, val manifestUrls: List<String>)

    suspend fun getGameById(appId: Int): EpicGame? = epicGameDao.getById(appId)

    suspend fun getGameByAppName(appName: String): EpicGame? = epicGameDao.getByAppName(appName)

    /** The DLC of the game [appId]; empty when it has none. */
    suspend fun getDLCForTitle(appId: Int): List<EpicGame>? = epicGameDao.getDLCForTitle(appId).first()

    suspend fun updateGame(game: EpicGame) = epicGameDao.update(game)

    /** Records that the game [appId] and its DLC are no longer installed. */
    suspend fun recordUninstall(appId: Int) {
        epicGameDao.uninstall(appId)
        epicGameDao.uninstallDlcForTitle(appId)
    }

    /**
     * Brings the library in line with the signed-in account: every app it owns for Windows (its
     * launcher assets) is stored with its catalog details, a DLC under its game; what is installed
     * stays so. Returns how many apps it owns.
     */
    suspend fun refreshLibrary(context: Context): Result<Int> = withContext(Dispatchers.IO) {
        runCatching {
            val token = EpicAuthManager.getStoredCredentials(context).getOrThrow().accessToken
            val assets = JSONArray(get("${PrefManager.epicLauncherBaseUrl.trimEnd('/')}/launcher/api/public/assets/Windows?label=Live", token))
                .let { list -> List(list.length()) { list.getJSONObject(it) } }
            val games = assets.groupBy { it.optString("namespace") }.flatMap { (namespace, owned) ->
                val url = "${PrefManager.epicCatalogBaseUrl.trimEnd('/')}/catalog/api/shared/namespace/$namespace/bulk/items".toHttpUrl().newBuilder()
                    .addQueryParameter("id", owned.joinToString(",") { it.optString("catalogItemId") })
                    .addQueryParameter("includeDLCDetails", "true").addQueryParameter("includeMainGameDetails", "true").build()
                val items = JSONObject(get(url.toString(), token))
                owned.map { asset ->
                    val item = items.optJSONObject(asset.optString("catalogItemId")) ?: JSONObject()
                    val categories = item.optJSONArray("categories") ?: JSONArray()
                    val image = item.optJSONArray("keyImages")?.optJSONObject(0)?.optString("url").orEmpty()
                    EpicGame(
                        catalogId = asset.optString("catalogItemId"),
                        appName = asset.optString("appName"),
                        title = item.optString("title", asset.optString("appName")),
                        namespace = namespace,
                        developer = item.optString("developer"),
                        version = asset.optString("buildVersion"),
                        artCover = image,
                        isDLC = (0 until categories.length()).any { categories.getJSONObject(it).optString("path") == "addons" },
                        baseGameAppName = item.optJSONObject("mainGameItem")?.optString("id").orEmpty(),
                    )
                }
            }
            epicGameDao.upsertPreservingInstallStatus(games)
            games.size
        }
    }

    /** The Live build of [game] as Epic's launcher service gives it. */
    suspend fun getLiveBuild(context: Context, game: EpicGame): Result<LiveBuild> = withContext(Dispatchers.IO) {
        runCatching {
            val token = EpicAuthManager.getStoredCredentials(context).getOrThrow().accessToken
            val element = JSONObject(get("${PrefManager.epicLauncherBaseUrl.trimEnd('/')}/launcher/api/public/assets/v2/platform/Windows/namespace/" +
                "${game.namespace}/catalogItem/${game.catalogId}/app/${game.appName}/label/Live", token)).getJSONArray("elements").getJSONObject(0)
            val manifests = element.getJSONArray("manifests")
            LiveBuild(element.getString("buildVersion"), List(manifests.length()) { i ->
                val manifest = manifests.getJSONObject(i)
                val params = manifest.optJSONArray("queryParams") ?: JSONArray()
                val query = List(params.length()) { params.getJSONObject(it).let { p -> "${p.getString("name")}=${p.getString("value")}" } }
                manifest.getString("uri") + if (query.isEmpty()) "" else query.joinToString("&", "?")
            })
        }
    }

    private fun get(url: String, token: String): String =
        Net.http.newCall(Request.Builder().url(url).header("Authorization", "bearer $token").build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} from $url")
            response.body!!.string()
        }
}
