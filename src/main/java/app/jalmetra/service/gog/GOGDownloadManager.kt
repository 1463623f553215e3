package app.jalmetra.service.gog

import android.content.Context
import app.jalmetra.service.gog.api.GOGApiClient
import app.jalmetra.service.gog.api.GOGManifestParser
import dagger.hilt.android.qualifiers.ApplicationContext
import kotlinx.coroutines.sync.Semaphore
import javax.inject.Inject
import javax.inject.Singleton

/** Downloads GOG games' files; the graph builds it with what GOGDownloadManager_Factory passes. */
@Singleton
class GOGDownloadManager @Inject constructor(
    val apiClient: GOGApiClient,
    val parser: GOGManifestParser,
    private val gogManager: GOGManager,
    @ApplicationContext private val context: Context,
) {
    /** The DLC title the library holds for [productId], or the id when it holds none. */
    suspend fun dlcTitleFromDb(productId: String): String = gogManager.getGameById(productId)?.title ?: productId

    /**
     * The DLC of the game [gameId] with what each holds for [language], and the size of the base
     * game's own download. The DLC come from the game's product; depots are not read, so each DLC
     * is resolved from its own downloads.
     */
    suspend fun getDlcOptions(context: Context, gameId: String, language: String): Result<GogDlcOptions> {
        val base = GOGApiClient.getProductDownloads(context, gameId).getOrElse { return Result.failure(it) }
        val onDisk = gogManager.getGameById(gameId)?.installedDlcIds?.toSet() ?: emptySet()
        val dlcs = fetchOtherDlcOptions(LinkedHashMap(base.dlcs), Semaphore(4), onDisk, context, language)
        return Result.success(GogDlcOptions(dlcs, GOGBonusDlcInstaller.resolve(base, language).downloadSize, 0L))
    }
}
