/*
 * Starts an UPDATE-mode download of the library item's game, addressed by its gameId rather than
 * its appId.
 */
package app.jalmetra.ui.screen.library.appscreen

import app.jalmetra.data.LibraryItem
import app.jalmetra.service.SteamService
import app.jalmetra.service.download.SteamDownloadMode

internal suspend fun onUpdateClick(libraryItem: LibraryItem) {
    SteamService.downloadApp(
        appId = libraryItem.gameId,
        downloadMode = SteamDownloadMode.UPDATE,
    )
}
