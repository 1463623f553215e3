/*
 * Loads a theme compatibility table from a bundled JSON asset once and keeps it in memory. load
 * reads the asset off the main thread, passes the text to parse, and stores the result so later
 * calls return it directly. A missing or unreadable asset, or malformed JSON, yields an empty
 * table rather than an error.
 */
package app.jalmetra.theme

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object ThemeCompat {
    private const val ASSET = "theme_compat.json"

    @Volatile
    private var cached: ThemeCompatTable? = null

    suspend fun load(context: Context): ThemeCompatTable {
        // Two callers racing before the first store may both read the asset; the last write wins.
        cached?.let { return it }
        return withContext(Dispatchers.IO) {
            val raw = runCatching {
                context.assets.open(ASSET).bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.getOrNull()
            val parsed = if (raw != null) parse(raw) else ThemeCompatTable()
            cached = parsed
            parsed
        }
    }

    fun parse(json: String): ThemeCompatTable {
        val root = runCatching { Json.parseToJsonElement(json) }.getOrNull() as? JsonObject
            ?: return ThemeCompatTable()
        // Only the string values "verified" and "incompatible" are kept; any other value, or a
        // non-string entry, drops that id.
        val themes = (root["themes"] as? JsonObject)?.mapNotNull { (id, el) ->
            val status = when ((el as? JsonPrimitive)?.contentOrNull) {
                "verified" -> ThemeCompatStatus.VERIFIED
                "incompatible" -> ThemeCompatStatus.INCOMPATIBLE
                else -> null
            }
            status?.let { id to it }
        }?.toMap() ?: emptyMap()
        // Targets are trimmed and lowercased, matching how statusOf normalises a theme's own
        // targets.
        val targets = (root["incompatibleTargets"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.trim()?.lowercase() }
            ?.filter { it.isNotEmpty() }
            ?.toSet() ?: emptySet()
        return ThemeCompatTable(themes, targets)
    }
}
