/*
 * Reads a pack's pack.json into an immutable manifest. load reads the file from a pack directory
 * and hands its text to parse, which throws IOException only for a non-object root or a missing
 * name. Every other field is read leniently and falls back to its default.
 */
package app.jalmetra.theme.sound

import java.io.File
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * A sound pack manifest (`pack.json`). Optional fields are read with a
 * default so packs that omit them still parse.
 */
data class SoundPackManifest(
    val name: String,
    val description: String? = null,
    val author: String? = null,
    val version: String? = null,
    val manifestVersion: Int = 1,
    val music: Boolean = false,
    val ignore: Set<String> = emptySet(),
    /** event key → candidate file path(s). Values may be a string or an array. */
    val mappings: Map<String, List<String>> = emptyMap(),
    /** Store id, read from the manifest's `id` field. */
    val storeId: String? = null,
) {
    companion object {
        const val FILE = "pack.json"

        /**
         * A missing or unreadable pack.json surfaces as the IOException from readText, which
         * validate rethrows unchanged.
         */
        fun load(dir: File): SoundPackManifest = parse(File(dir, FILE).readText())

        /** Parses a `pack.json` string. */
        fun parse(text: String): SoundPackManifest {
            // The leading BOM is stripped so files saved with one still parse; JSON that is an
            // array or scalar fails the cast and throws.
            val root = Json.parseToJsonElement(text.removePrefix("\uFEFF")) as? JsonObject
                ?: throw IOException("pack.json is not a JSON object")

            // JSON null, empty and whitespace-only values all count as absent, and a number like 3
            // comes back as "3".
            fun str(key: String): String? =
                (root[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

            val mappings = mutableMapOf<String, List<String>>()
            (root["mappings"] as? JsonObject)?.forEach { (event, value) ->
                val files = when (value) {
                    is JsonArray -> value.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
                    is JsonPrimitive -> listOfNotNull(value.takeIf { it.isString }?.content)
                    else -> emptyList()
                }.filter { it.isNotBlank() }
                // An event left with no non-blank strings is dropped, so {"click": ["", 5]} adds
                // no click key.
                if (files.isNotEmpty()) mappings[event] = files
            }

            // manifest_version takes 2 or "2.0" (both give 2); music takes true or "true", but
            // "yes" or "TRUE" give false.
            return SoundPackManifest(
                name = str("name") ?: throw IOException("pack.json has no name"),
                description = str("description"),
                author = str("author"),
                version = str("version"),
                manifestVersion = (root["manifest_version"] as? JsonPrimitive)?.let { it.intOrNull ?: it.contentOrNull?.toDoubleOrNull()?.toInt() } ?: 1,
                music = (root["music"] as? JsonPrimitive)?.let { it.booleanOrNull ?: it.contentOrNull?.toBooleanStrictOrNull() } ?: false,
                ignore = (root["ignore"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }?.toSet() ?: emptySet(),
                mappings = mappings,
                storeId = str("id"),
            )
        }
    }
}
