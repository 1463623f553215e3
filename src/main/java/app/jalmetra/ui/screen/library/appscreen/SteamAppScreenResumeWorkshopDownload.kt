/*
 * Restarts a game's workshop download for the items stored as enabled, and does nothing when none
 * are.
 */
package app.jalmetra.ui.screen.library.appscreen

import android.content.Context

import app.jalmetra.db.dao.SteamAppDao
import app.jalmetra.workshop.WorkshopManager

internal suspend fun resumeWorkshopDownload(
    appDao: SteamAppDao?,
    gameId: Int,
    context: Context,
) {
    // A null dao yields null here, and parseEnabledIds receives that null as is.
    val enabledRaw = appDao?.getEnabledWorkshopItemIds(gameId)
    val enabledIds = WorkshopManager.parseEnabledIds(enabledRaw)
    if (enabledIds.isNotEmpty()) {
        WorkshopManager.startWorkshopDownload(gameId, enabledIds, context)
    }
}
