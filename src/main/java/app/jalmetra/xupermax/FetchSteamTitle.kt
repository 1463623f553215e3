/*
 * Looks up a public Steam title by id through the repository, or null.
 */
package app.jalmetra.xupermax

import app.jalmetra.data.StoreDetailsRepository

internal suspend fun fetchSteamTitle(id: String): String? =
    StoreDetailsRepository.getPublicSteamTitle(id)
