package app.jalmetra.optimize

import org.json.JSONObject

/**
 * A rung that was skipped, with the reason it was skipped.
 */
data class SkippedRung(
    val rungId: String,
    val version: String,
    val reason: String,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("rung_id", rungId)
        put("version", version)
        put("reason", reason)
    }

    companion object {
        fun fromJson(o: JSONObject): SkippedRung? {
            // A record without rung_id is dropped as null; a missing version or reason becomes an
            // empty string.
            val rungId = o.optStringOrNull("rung_id") ?: return null
            return SkippedRung(rungId, o.optStringOrNull("version") ?: "", o.optStringOrNull("reason") ?: "")
        }
    }
}
