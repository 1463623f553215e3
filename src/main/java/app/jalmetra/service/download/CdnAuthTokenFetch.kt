package app.jalmetra.service.download

import `in`.dragonbra.javasteam.steam.handlers.steamcontent.CDNAuthToken
import `in`.dragonbra.javasteam.steam.handlers.steamcontent.SteamContent
import kotlinx.coroutines.CoroutineScope

/**
 * Runs the request in the receiver scope and suspends until the token arrives.
 */
private suspend fun CoroutineScope.fetchCdnAuthToken(
    steamContent: SteamContent,
    owningAppId: Int,
    depotId: Int,
    host: String,
): CDNAuthToken = steamContent.getCDNAuthToken(owningAppId, depotId, host, this).await()
