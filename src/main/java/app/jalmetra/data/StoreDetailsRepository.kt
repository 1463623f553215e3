package app.jalmetra.data

import app.jalmetra.PrefManager
import app.jalmetra.service.gog.api.GOGApiClient

/** A store's public details of its titles, read without an account. */
object StoreDetailsRepository {
    /** The name Steam's store gives app [id]; null when the store has no such app or can't be reached. */
    suspend fun getPublicSteamTitle(id: String): String? =
        GOGApiClient.getJson("${PrefManager.steamStoreBaseUrl.trimEnd('/')}/api/appdetails?appids=$id").getOrNull()
            ?.optJSONObject(id)?.optJSONObject("data")?.optString("name")?.takeIf { it.isNotBlank() }
}
