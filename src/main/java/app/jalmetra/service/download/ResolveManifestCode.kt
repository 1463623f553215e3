package app.jalmetra.service.download

import `in`.dragonbra.javasteam.steam.handlers.steamcontent.SteamContent
import kotlinx.coroutines.CoroutineScope

/**
 * Forwards its arguments unchanged to GameDownloadService.fetchManifestRequestCode; a null
 * steamContent is passed through as is.
 */
private suspend fun resolveManifestCode(
    steamContent: SteamContent?,
    depotId: Int,
    appId: Int,
    manifestId: Long,
    branch: String,
    parentScope: CoroutineScope,
): Long = GameDownloadService.fetchManifestRequestCode(
    steamContent,
    depotId,
    appId,
    manifestId,
    branch,
    parentScope,
)
