/*
 * Removes the download-in-progress marker from an Epic game's install directory, which it finds
 * through the service's manager.
 */
package app.jalmetra.service.epic

import android.content.Context
import app.jalmetra.enums.Marker
import app.jalmetra.utils.MarkerUtils

/**
 * Removes the DOWNLOAD_IN_PROGRESS_MARKER from the game's install path.
 */
internal suspend fun cleanupDownload(
    appId: Int,
    context: Context,
): Boolean? {
    // Null means the service, manager or game was missing, as distinct from the marker removal
    // result.
    val instance = EpicService.getInstance() ?: return null
    val epicManager = instance.epicManager ?: return null
    val game = epicManager.getGameById(appId) ?: return null

    val installPath = game.installPath.ifEmpty {
        EpicConstants.getGameInstallPath(context, game.appName)
    }

    return MarkerUtils.removeMarker(installPath, Marker.DOWNLOAD_IN_PROGRESS_MARKER)
}
