package app.jalmetra.data.gog

import android.content.Context
import app.jalmetra.PrefManager
import app.jalmetra.service.gog.api.GOGApiClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Ties games of other stores to GOG's catalogue by title, so that they can seed GOG recommendations. */
object GogMapRepository {
    /** GOG product ids by normalized title. */
    data class GogMap(val byTitle: Map<String, String>)

    private const val MAX_AGE_MS = 7 * 86_400_000L

    /** The catalogue's titles (kept a week in the app's files), or null when GOG can't be reached. */
    suspend fun getMap(context: Context): GogMap? = withContext(Dispatchers.IO) {
        val file = File(context.filesDir, "gog_map.json")
        val json = file.takeIf { System.currentTimeMillis() - it.lastModified() in 0..MAX_AGE_MS }
            ?.let { runCatching { JSONObject(it.readText()) }.getOrNull() }
            ?: GOGApiClient.getJson("${PrefManager.gogApiBaseUrl.trimEnd('/')}/catalog/titles").getOrNull()
                ?.also { file.writeText(it.toString()) }
            ?: return@withContext null
        val titles = json.optJSONObject("titles") ?: JSONObject()
        GogMap(titles.keys().asSequence().associate { normalizeTitle(it) to titles.optString(it) })
    }

    /** Lower case without marks or punctuation: "The Witcher® 3: Wild Hunt" reads "the witcher 3 wild hunt". */
    fun normalizeTitle(title: String): String =
        title.lowercase().replace(Regex("[™®©]"), "").replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
}
