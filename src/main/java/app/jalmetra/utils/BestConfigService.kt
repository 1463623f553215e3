package app.jalmetra.utils

import android.content.Context
import app.jalmetra.api.AccountApi
import app.jalmetra.api.JalmeTraApi
import com.winlator.container.ContainerData
import com.winlator.contents.ContentsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The known best config of a game from the app's backend ([JalmeTraApi.BASE_URL]): the container
 * settings that ran it best on a GPU like this device's, and the content packages they need.
 */
object BestConfigService {
    /** How a best config was matched: by the backend's [matchType], to a run of [matchedStore] on [matchedGpu]. */
    data class BestConfigMatch(val matchType: String, val matchedStore: String, val matchedGpu: String)

    /** A best config: the container settings in [bestConfig] and how they were matched. */
    class BestConfig(val matchType: String, val bestConfig: JsonObject, val matchedStore: String, val matchedGpu: String) {
        fun toMatch() = BestConfigMatch(matchType, matchedStore, matchedGpu)
    }

    /** A content package of the contents manifest: its entry name (`<type>-<version>`), title and download. */
    class ManifestEntry(val id: String, val name: String, val url: String)

    /** A package a config needs that isn't installed; a graphics driver when [isDriver]. */
    class InstallRequest(val entry: ManifestEntry, val isDriver: Boolean, val contentType: String)

    /** The settings that belong to the game's store install (its executable), applied only with launch options. */
    private val LAUNCH_KEYS = setOf("executablePath")

    /** The best config the backend knows for [gameName] of [gameStore] on [gpuName]; null when it can't be asked. */
    suspend fun fetchBestConfig(context: Context, gameName: String, gpuName: String, gameStore: String): BestConfig? = withContext(Dispatchers.IO) {
        val body = JSONObject().put("gameName", gameName).put("gpuName", gpuName).put("gameStore", gameStore).toString()
        val answer = AccountApi.callJson(authorized = false) {
            it.url("${JalmeTraApi.BASE_URL}/api/configs/best").post(body.toRequestBody("application/json".toMediaType()))
        }.getOrThrow()
        val json = Json.parseToJsonElement(answer.toString()).jsonObject
        fun text(key: String) = json[key]?.jsonPrimitive?.contentOrNull.orEmpty()
        BestConfig(text("matchType"), json["bestConfig"]?.jsonObject ?: JsonObject(emptyMap()), text("matchedStore"), text("matchedGpu"))
    }

    /**
     * The container settings of [config] by [ContainerData] field: the executable only with
     * [applyLaunchOptions] for a run of the same store ([gameMatchesStore]), environment variables
     * only with [applyEnvVars]. Null when the config holds none.
     */
    fun parseConfigToContainerData(
        context: Context,
        config: JsonObject,
        matchType: String,
        applyLaunchOptions: Boolean,
        gameMatchesStore: Boolean,
        applyEnvVars: Boolean,
        gpuName: String,
    ): Map<String, Any>? {
        val fields = ContainerData.serializer().descriptor.let { d -> (0 until d.elementsCount).map(d::getElementName).toSet() }
        return config.filter { (key, value) ->
            key in fields && value is JsonPrimitive &&
                (key !in LAUNCH_KEYS || applyLaunchOptions && gameMatchesStore) && (key != "envVars" || applyEnvVars)
        }.mapValues { (_, value) -> (value as JsonPrimitive).let { it.booleanOrNull ?: it.content } }.ifEmpty { null }
    }

    /** The content packages [config] lists (`components`) that aren't installed yet. */
    fun resolveMissingManifestInstallRequests(
        context: Context,
        config: JsonObject,
        targetTier: String,
        targetGpuName: String,
        preferBaseConfigComponents: Boolean,
    ): List<InstallRequest> {
        val manager = ContentsManager(context)
        return config["components"]?.jsonArray.orEmpty().map { it.jsonObject }.mapNotNull { component ->
            fun text(key: String) = component[key]?.jsonPrimitive?.contentOrNull.orEmpty()
            val id = text("id")
            if (manager.getProfileByEntryName(id) != null) return@mapNotNull null
            InstallRequest(ManifestEntry(id, text("name").ifEmpty { id }, text("url")), component["driver"]?.jsonPrimitive?.booleanOrNull == true, text("type"))
        }
    }
}
