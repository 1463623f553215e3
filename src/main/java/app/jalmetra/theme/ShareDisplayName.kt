package app.jalmetra.theme

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The user-facing label for shared theme files.
 */
object ShareDisplayName {
    /** Where the label is persisted in `state`. */
    const val STATE_KEY = "shareDisplayName"

    /** Trimmed. */
    fun normalize(name: String): String = name.trim()

    /** The label in `state`, or `""` when unset / not a string. */
    fun read(state: JsonObject?): String =
        (state?.get(STATE_KEY) as? JsonPrimitive)?.takeIf { it.isString }?.content?.let(::normalize).orEmpty()

    /** Normalises then writes; empty (after trim) clears the key. */
    fun write(state: MutableMap<String, JsonElement>, name: String) {
        // A whitespace-only name removes the key instead of storing a blank string, so read then
        // returns "".
        val n = normalize(name)
        if (n.isEmpty()) state.remove(STATE_KEY) else state[STATE_KEY] = JsonPrimitive(n)
    }
}
