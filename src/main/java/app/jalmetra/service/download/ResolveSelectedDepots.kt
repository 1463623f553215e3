package app.jalmetra.service.download

import app.jalmetra.data.DepotInfo
import `in`.dragonbra.javasteam.steam.handlers.steamapps.SteamApps
import `in`.dragonbra.javasteam.steam.handlers.steamcontent.SteamContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Resolves every selected depot concurrently. The map is sorted first so the list comes back in
 * ascending depot id order, because awaitAll keeps input order. An empty map yields an empty list.
 */
private suspend fun CoroutineScope.resolveSelectedDepots(
    selectedDepots: Map<Int, DepotInfo>,
    steamApps: SteamApps,
    steamContent: SteamContent,
    appId: Int,
    branch: String,
    branchPassword: String,
    mode: SteamDownloadMode,
    installedGids: Map<Int, ULong>,
    parentScope: CoroutineScope,
): List<GameDownloadService.DepotResolution> = selectedDepots.toSortedMap().map { (depotId, depot) ->
    async {
        GameDownloadService.resolveDepotForDownload(
            steamApps = steamApps,
            steamContent = steamContent,
            appId = appId,
            depotId = depotId,
            depot = depot,
            branch = branch,
            branchPassword = branchPassword,
            mode = mode,
            installedGids = installedGids,
            parentScope = parentScope,
        )
    }
}.awaitAll()
