/*
 * Restarts a game's download in the mode SteamService gives for resuming it.
 */
package app.jalmetra.ui.screen.library.appscreen

import app.jalmetra.service.SteamService

internal suspend fun onPauseResumeClick(gameId: Int) {
    SteamService.downloadApp(gameId, SteamService.resumeModeFor(gameId))
}
