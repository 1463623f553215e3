package app.jalmetra.service.gog

import android.content.Context
import app.jalmetra.data.GOGGame
import app.jalmetra.PrefManager
import app.jalmetra.db.dao.GOGGameDao
import app.jalmetra.optimize.objects
import app.jalmetra.service.gog.api.GOGApiClient
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** The GOG library as the database holds it. */
@Singleton
class GOGManager @Inject constructor(
    private val gogGameDao: GOGGameDao,
    @ApplicationContext private val context: Context,
) {
    suspend fun getGameById(gameId: String): GOGGame? = gogGameDao.getById(gameId)

    /**
     * Brings the library in line with the signed-in account: every game it owns (DLC aside) is
     * stored with its store details; what was installed stays so. Returns how many games it owns.
     */
    suspend fun refreshLibrary(): Result<Int> = runCatching {
        val credentials = GOGAuthManager.getStoredCredentials(context).getOrThrow()
        val owned = GOGApiClient.getJson("${PrefManager.gogEmbedBaseUrl.trimEnd('/')}/user/data/games", credentials.accessToken)
            .getOrThrow().optJSONArray("owned")?.let { ids -> (0 until ids.length()).map { ids.get(it).toString() } }.orEmpty()
        val products = owned.map { GOGApiClient.getProduct(it).getOrThrow() }
        val games = products.filter { it.optString("game_type", "game") == "game" }.map { p ->
            val images = p.optJSONObject("images")
            GOGGame(
                id = p.optString("id"),
                title = p.optString("title"),
                slug = p.optString("slug"),
                imageUrl = images?.optString("logo2x").orEmpty(),
                iconUrl = images?.optString("icon").orEmpty(),
                backgroundUrl = images?.optString("background").orEmpty(),
            )
        }
        gogGameDao.upsertPreservingInstallStatus(games)
        gogGameDao.getGameIdsMissingGamesDbInfo().forEach { fillFromGamesDb(it) }
        games.size
    }

    /**
     * Fills what the product API lacks from GOG's games database: the portrait cover (its
     * `url_format` at full size, as a JPEG), developers, publishers and first release date. A game
     * the database doesn't know keeps its empty fields, and is asked for again at the next refresh.
     */
    private suspend fun fillFromGamesDb(gameId: String) {
        val game = GOGApiClient.getGamesDbGame(gameId) ?: return
        fun names(key: String) = game.optJSONArray(key).objects().joinToString(", ") { it.optString("name") }
        val cover = game.optJSONObject("vertical_cover")?.optString("url_format").orEmpty().replace("{formatter}", "").replace("{ext}", "jpg")
        gogGameDao.fillGamesDbInfo(gameId, cover, names("developers"), names("publishers"), game.optString("first_release_date"))
    }

    /** Records that [gameId] is installed in [installPath], [installSize] bytes, with the DLC [dlcIds]. */
    suspend fun recordInstall(gameId: String, installPath: String, installSize: Long, dlcIds: Collection<String>) {
        gogGameDao.updateInstallState(gameId, true, installPath, installSize)
        gogGameDao.setInstalledDlcIds(gameId, dlcIds)
    }

    /** Records the folder a download of [gameId] writes to, so an uninstall finds an unfinished one. */
    suspend fun recordInstallPath(gameId: String, installPath: String) {
        val game = gogGameDao.getById(gameId) ?: return
        gogGameDao.updateInstallState(gameId, game.isInstalled, installPath, game.installSize)
    }

    /** Records that [gameId] is no longer installed: no folder, size or DLC. */
    suspend fun recordUninstall(gameId: String) {
        gogGameDao.updateInstallState(gameId, false, "", 0)
        gogGameDao.setInstalledDlcIds(gameId, emptyList())
    }
}
