/*
 * Passes the activity and id to SteamService.catalogDownloadGame, returning its nullable
 * CatalogGame.
 */
package app.jalmetra.xupermax

import app.jalmetra.service.SteamService

internal suspend fun ImportActivity.openSteamGame(id: Int): SteamService.CatalogGame? =
    SteamService.catalogDownloadGame(this, id)
