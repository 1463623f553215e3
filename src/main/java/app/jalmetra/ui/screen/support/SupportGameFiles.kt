package app.jalmetra.ui.screen.support

import android.content.Context
import app.jalmetra.data.GameSource
import app.jalmetra.service.SteamService
import app.jalmetra.service.amazon.AmazonService
import app.jalmetra.service.epic.EpicService
import app.jalmetra.service.gog.GOGService
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.CustomGameScanner
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * Where a game's own files are: its install folder (from the store that installed it, or a custom
 * game's own folder) and the Windows user's home inside the container.
 */
object SupportGameFiles {
    /** The game's install folder; null when the store has no install path for it or it is gone. */
    fun installRoot(context: Context, appId: String): File? {
        val gameId = ContainerUtils.extractGameIdFromContainerId(appId)
        val path = when (ContainerUtils.extractGameSourceFromContainerId(appId)) {
            GameSource.STEAM -> SteamService.getInstalledApp(gameId)?.customInstallPath
            GameSource.GOG -> runBlocking { GOGService.getInstallPath(gameId.toString()) }
            GameSource.EPIC -> EpicService.getEpicGameOf(gameId)?.installPath
            GameSource.AMAZON -> AmazonService.getAmazonGameByAppId(gameId)?.installPath
            GameSource.CUSTOM_GAME -> CustomGameScanner.getFolderPathFromAppId(appId)
        }
        return path?.takeIf { it.isNotEmpty() }?.let(::File)?.takeIf { it.isDirectory }
    }

    /** The Windows user's home under a Wine prefix ([wineRoot] is the container's `.wine`). */
    fun wineUserHome(wineRoot: File): File? =
        File(wineRoot, "drive_c/users/xuser").takeIf { it.isDirectory }
}
