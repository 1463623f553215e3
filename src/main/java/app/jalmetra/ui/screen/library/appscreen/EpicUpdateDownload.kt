/*
 * Starts an update download for an installed Epic game, passing its installed DLC ids and install
 * directory to the download. It returns without action when the game isn't installed, a download
 * is already active, or no game record exists; failures to start are logged and shown in a
 * snackbar.
 */
package app.jalmetra.ui.screen.library.appscreen

import android.content.Context
import app.jalmetra.R
import app.jalmetra.data.LibraryItem
import app.jalmetra.service.epic.EpicConstants
import app.jalmetra.service.epic.EpicService
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.MarkerUtils
import timber.log.Timber

internal fun triggerEpicUpdateDownload(
    libraryItem: LibraryItem,
    context: Context,
    clearPrerequisiteMarkers: Boolean,
    language: String,
) {
    val appId = libraryItem.gameId
    if (!EpicService.isGameInstalled(context, appId)) return

    val downloadInfo = EpicService.getDownloadInfo(appId)
    // A null result means no download is tracked for this game, so the update goes ahead.
    if (downloadInfo != null && downloadInfo.isActive) {
        Timber.tag("EpicAppScreen").w("Download already active for $appId, skipping update download")
        return
    }

    val epicGame = EpicService.getEpicGameOf(appId) ?: return
    // An empty stored path falls back to the default path built from the app name, so marker
    // clearing and the download use the same directory.
    val effectiveInstallPath = epicGame.installPath
        .takeIf { it.isNotEmpty() }
        ?: EpicConstants.getGameInstallPath(context, epicGame.appName)

    if (clearPrerequisiteMarkers) {
        MarkerUtils.clearInstalledPrerequisiteMarkers(effectiveInstallPath)
    }

    val installedDlcList = EpicService.getDLCForGame(appId).filter { it.isInstalled }
    val result = EpicService.downloadGame(
        context = context,
        appId = appId,
        installedDlcList = installedDlcList.map { it.id },
        installPath = effectiveInstallPath,
        language = language,
    )

    result.onFailure { e ->
        Timber.tag("EpicAppScreen").e("Failed to start Epic update download for $appId: ${e.message}")
        SnackbarManager.show(
            context.getString(R.string.library_download_start_failed, result.exceptionOrNull()?.message ?: ""),
        )
    }
}
