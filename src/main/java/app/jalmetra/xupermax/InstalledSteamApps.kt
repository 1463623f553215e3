package app.jalmetra.xupermax

import app.jalmetra.data.SteamApp
import app.jalmetra.enums.AppType
import app.jalmetra.service.SteamService

internal suspend fun installedSteamApps(): List<SteamApp> {
    // A null list from the service counts as nothing installed.
    val installed = (SteamService.getAllInstalledApps() ?: emptyList())
        .filter { info -> info.isDownloaded }
    return buildList {
        installed.forEach { info ->
            // Keep only downloaded apps the catalog allows to play and that are games
            val app = SteamService.catalogGame(info.id)
                .takeIf { game -> game.access == SteamService.CatalogAccess.PLAY }
                ?.app
            // Apps of any type other than game are dropped, even when playable.
            if (app != null && app.type == AppType.game) add(app)
        }
    }
}
