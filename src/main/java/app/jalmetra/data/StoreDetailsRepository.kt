package app.jalmetra.data

import app.jalmetra.PrefManager
import app.jalmetra.service.gog.api.GOGApiClient
import org.json.JSONObject

/** A store's public details of its titles, read without an account. */
object StoreDetailsRepository {
    /** Steam's store details of app [id] (name, screenshots); null when the store has no such app or can't be reached. */
    suspend fun getPublicSteamDetails(id: String): JSONObject? =
        GOGApiClient.getJson("${PrefManager.steamStoreBaseUrl.trimEnd('/')}/api/appdetails?appids=$id").getOrNull()
            ?.optJSONObject(id)?.optJSONObject("data")

    /** The name Steam's store gives app [id]; null when the store has no such app or can't be reached. */
    suspend fun getPublicSteamTitle(id: String): String? =
        getPublicSteamDetails(id)?.optString("name")?.takeIf { it.isNotBlank() }
}
