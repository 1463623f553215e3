/*
 * Converts the sound domain's stored state to and from JSON. toJson writes a "settings" object and
 * a "packs" object keyed by pack id, and parse reads the same layout back. parse falls back to
 * defaults field by field, so partial or damaged input still yields a usable state.
 */
package app.jalmetra.theme.sound

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull

/**
 * The sound domain's stored payload: the current [SoundSettings] plus origin metadata
 * for the installed sound packs, keyed by pack id. [parse]/[toJson] convert it to and
 * from JSON by hand.
 */
data class SoundState(
    val settings: SoundSettings = SoundSettings(),
    val origins: Map<String, SoundPackOrigin> = emptyMap(),
) {
    /**
     * Null pack ids and null origin fields are left out rather than written as JSON null, so parse
     * reads them back as null.
     */
    fun toJson(): String = JsonObject(buildMap {
        put("settings", JsonObject(buildMap<String, JsonPrimitive> {
            put("enabled", JsonPrimitive(settings.enabled))
            put("volume", JsonPrimitive(settings.volume))
            settings.activePackId?.let { put("activePackId", JsonPrimitive(it)) }
            put("musicEnabled", JsonPrimitive(settings.musicEnabled))
            put("musicVolume", JsonPrimitive(settings.musicVolume))
            settings.activeMusicPackId?.let { put("activeMusicPackId", JsonPrimitive(it)) }
        }))
        // Each origin becomes a nested object under its pack id; an origin with both fields null
        // is written as an empty object and still round-trips as an entry.
        put("packs", JsonObject(origins.mapValues { (_, o) ->
            JsonObject(buildMap<String, JsonPrimitive> {
                o.storeId?.let { put("storeId", JsonPrimitive(it)) }
                o.storeVersion?.let { put("storeVersion", JsonPrimitive(it)) }
            })
        }))
    }).toString()

    companion object {
        /** Clamp a volume into 0.0..1.0 (NaN → 0). */
        fun clampVolume(v: Float): Float = if (v.isNaN()) 0f else v.coerceIn(0f, 1f)

        /** Parse the stored JSON; returns defaults for null/blank/malformed input. */
        fun parse(text: String?): SoundState {
            if (text.isNullOrBlank()) return SoundState()
            // A parse exception and a root that is not an object (such as an array) both give a
            // fully default state.
            val root = try {
                Json.parseToJsonElement(text) as? JsonObject
            } catch (e: Exception) {
                null
            } ?: return SoundState()
            // A missing or non-object "settings" is treated as empty, so every setting takes its
            // default below.
            val s = root["settings"] as? JsonObject ?: JsonObject(emptyMap())
            val d = SoundSettings()
            val settings = SoundSettings(
                enabled = parseBool(s, "enabled", d.enabled),
                volume = parseVol(s, "volume", d.volume),
                activePackId = parseStr(s, "activePackId"),
                musicEnabled = parseBool(s, "musicEnabled", d.musicEnabled),
                musicVolume = parseVol(s, "musicVolume", d.musicVolume),
                activeMusicPackId = parseStr(s, "activeMusicPackId"),
            )
            // Insertion order follows the JSON; pack entries whose value is not an object are
            // skipped.
            val origins = LinkedHashMap<String, SoundPackOrigin>()
            (root["packs"] as? JsonObject)?.forEach { (id, v) ->
                val obj = v as? JsonObject ?: return@forEach
                origins[id] = SoundPackOrigin(
                    storeId = (obj["storeId"] as? JsonPrimitive)?.contentOrNull,
                    storeVersion = (obj["storeVersion"] as? JsonPrimitive)?.contentOrNull,
                )
            }
            return SoundState(settings, origins)
        }

        // A missing key or a value that is not a boolean returns the default d.
        private fun parseBool(s: JsonObject, k: String, d: Boolean): Boolean =
            (s[k] as? JsonPrimitive)?.booleanOrNull ?: d

        // A stored 1.5 reads as 1.0 and -2 as 0.0; a missing or non-numeric value returns d
        // unclamped.
        private fun parseVol(s: JsonObject, k: String, d: Float): Float =
            (s[k] as? JsonPrimitive)?.floatOrNull?.let { clampVolume(it) } ?: d

        // Only non-empty JSON strings count; JSON null and other primitives read as absent.
        private fun parseStr(s: JsonObject, k: String): String? =
            (s[k] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull?.takeIf { it.isNotEmpty() }
    }
}
