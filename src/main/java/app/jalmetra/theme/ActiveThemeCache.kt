/*
 * Saves a theme spec and its enabled count as versioned JSON tagged with a key, and loads it back.
 * write goes through a temp file. read caps the file size, then decode checks the format, key and
 * count, and drops the entry if any font, background or layout file it names no longer exists.
 */
package app.jalmetra.theme

import java.io.File
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

internal object ActiveThemeCache {
    data class Saved(
        val spec: ThemeSpec,
        val enabledCount: Int,
    )

    const val FORMAT = 1
    private const val MAX_BYTES = 1_048_576L

    /**
     * Round-trips the spec through the saved encoding; a failed decode yields ThemeSpec.EMPTY.
     */
    fun normalize(spec: ThemeSpec): ThemeSpec =
        ThemeSpecJson.decode(ThemeSpecJson.encode(spec, files = true), true) ?: ThemeSpec.EMPTY

    fun encode(saved: Saved, key: String): String = JsonObject(linkedMapOf(
        "format" to JsonPrimitive(FORMAT),
        "key" to JsonPrimitive(key),
        "enabled" to JsonPrimitive(saved.enabledCount),
        "spec" to ThemeSpecJson.encode(saved.spec, files = true),
    )).toString()

    fun decode(text: String, key: String): Saved? {
        val root = try {
            Json.parseToJsonElement(text) as? JsonObject
        } catch (_: Exception) {
            null
        } ?: return null
        // The stored key must be a JSON string equal to the expected key
        if (root.int("format") != FORMAT ||
            (root["key"] as? JsonPrimitive)?.takeIf { it.isString }?.content != key
        ) return null
        // A missing, string-typed or negative count rejects the whole entry.
        val enabled = root.int("enabled") ?: return null
        if (enabled < 0) return null
        val specJson = root["spec"] as? JsonObject ?: return null
        val spec = ThemeSpecJson.decode(specJson, true) ?: ThemeSpec.EMPTY
        spec.fontFile?.let { if (!File(it).isFile) return null }
        spec.backgroundImage?.let { if (!File(it).isFile) return null }
        spec.layout?.files?.forEach { if (!File(it).isFile) return null }
        return Saved(spec, enabled)
    }

    fun read(file: File, key: String): Saved? =
        try {
            // Files over 1 MiB are skipped unread, and an IOException while reading also yields
            // null.
            if (!file.isFile || file.length() > MAX_BYTES) null else decode(file.readText(), key)
        } catch (_: IOException) {
            null
        }

    @Throws(IOException::class)
    fun write(file: File, saved: Saved, key: String) {
        // The text is written to a sibling temp file and then renamed over the target; if the
        // rename fails, the temp file is deleted.
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeText(encode(saved, key))
        if (!temp.renameTo(file)) {
            temp.delete()
            throw IOException("Cannot replace ${file.name}")
        }
    }

    private fun JsonObject.int(key: String): Int? {
        val value = this[key] as? JsonPrimitive ?: return null
        // Numeric text stored as a JSON string, such as "1", is refused.
        return value.intOrNull?.takeIf { !value.isString }
    }
}
