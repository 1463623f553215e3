package app.jalmetra.api

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl

/** A game as the community configs know it. */
data class CommunityGame(val id: String, val name: String)

/** The device a run was played on. */
data class CommunityConfigDevice(val model: String, val gpu: String)

/** A run another user shared: its game's store, device, rating and notes, and the container config it ran with. */
data class CommunityConfigRun(
    val id: String,
    val gameStore: String,
    val device: CommunityConfigDevice,
    val rating: Int,
    val notes: String,
    val config: JsonObject,
)

/** The order runs are listed in. */
enum class CommunityConfigSort(val query: String) { NEWEST("newest"), HIGHEST_RATED("rating") }

/** A page of runs, and how many runs there are in all. */
class CommunityConfigPage(val runs: List<CommunityConfigRun>, val total: Int)

/** Other users' runs of a game, from the app's backend ([JalmeTraApi.BASE_URL]). */
class CommunityConfigService {
    /** The game [name] of [store] as the community knows it; null when no one shared a run of it. */
    suspend fun resolveGame(name: String, store: String): CommunityGame? {
        val json = get("/api/community/games/resolve", "name" to name, "store" to store)
        return json["id"]?.jsonPrimitive?.contentOrNull?.let { CommunityGame(it, json["name"]?.jsonPrimitive?.contentOrNull ?: name) }
    }

    /**
     * Page [page] (from 1) of [game]'s runs in [sort] order: those on [gpu] or one of [devices]
     * when [gpu] is given, else every run.
     */
    suspend fun runs(game: CommunityGame, sort: CommunityConfigSort, gpu: String?, devices: List<CommunityConfigDevice>, page: Int): CommunityConfigPage {
        val params = listOfNotNull("game" to game.id, "sort" to sort.query, "page" to page.toString(), gpu?.let { "gpu" to it }) +
            devices.map { "model" to it.model }
        val json = get("/api/community/configs", *params.toTypedArray())
        val runs = json["runs"]?.jsonArray.orEmpty().map { it.jsonObject }.map { run ->
            fun text(o: JsonObject, key: String) = o[key]?.jsonPrimitive?.contentOrNull.orEmpty()
            val device = run["device"]?.jsonObject ?: JsonObject(emptyMap())
            CommunityConfigRun(
                text(run, "id"), text(run, "gameStore"), CommunityConfigDevice(text(device, "model"), text(device, "gpu")),
                run["rating"]?.jsonPrimitive?.intOrNull ?: 0, text(run, "notes"), run["config"]?.jsonObject ?: JsonObject(emptyMap()),
            )
        }
        return CommunityConfigPage(runs, json["total"]?.jsonPrimitive?.intOrNull ?: runs.size)
    }

    private suspend fun get(path: String, vararg params: Pair<String, String>): JsonObject {
        val url = "${JalmeTraApi.BASE_URL}$path".toHttpUrl().newBuilder().apply { params.forEach { (k, v) -> addQueryParameter(k, v) } }.build()
        return Json.parseToJsonElement(AccountApi.callJson(authorized = false) { it.url(url) }.getOrThrow().toString()).jsonObject
    }
}
