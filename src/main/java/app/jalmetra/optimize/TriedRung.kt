package app.jalmetra.optimize

import org.json.JSONObject

/**
 * One ladder rung tried during an optimize session, with its result.
 */
data class TriedRung(
    val rungId: String,
    val version: String,
    val result: String,
    /** Reason given for the result, when there is one; stored as "judge_reason". */
    val reason: String? = null,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("rung_id", rungId)
        put("version", version)
        put("result", result)
        // Omitted when null, so fromJson reads a missing "judge_reason" back as null.
        reason?.let { put("judge_reason", it) }
    }

    companion object {
        fun fromJson(o: JSONObject): TriedRung? {
            // An entry without "rung_id" is dropped; a missing "version" becomes "", and optString
            // turns a missing "result" into "".
            val rungId = o.optStringOrNull("rung_id") ?: return null
            return TriedRung(
                rungId = rungId,
                version = o.optStringOrNull("version") ?: "",
                result = o.optString("result"),
                reason = o.optStringOrNull("judge_reason"),
            )
        }
    }
}
