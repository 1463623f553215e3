/*
 * Clears the app's workshop-download-pending flag, and does nothing when no SteamService instance
 * exists.
 */
package app.jalmetra.workshop

import app.jalmetra.service.SteamService

internal suspend fun clearWorkshopDownloadPending(appId: Int) {
    SteamService.instance?.appDao?.setWorkshopDownloadPending(appId, false)
}
