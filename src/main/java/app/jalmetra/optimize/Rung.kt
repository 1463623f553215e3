/*
 * Turns a JSON ladder-rung object into a Rung that keeps the source object in raw, and reports
 * whether the rung has expired. parse rejects input that has no rung_id and fills every other
 * field with a default.
 */
package app.jalmetra.optimize

import java.time.Instant
import org.json.JSONObject

/**
 * One parsed ladder rung.
 */
class Rung(
    val raw: JSONObject,
    val rungId: String,
    val version: String,
    val profile: String,
    val cls: String?,
    val leverClasses: List<String>,
    val order: Int,
    val remaining: Int,
    val isFpsCap: Boolean,
    val outcome: String?,
    val visualCostId: String?,
    val visualCostEn: String?,
    val levers: List<Lever>,
    /** When the rung expires; null if unspecified/unparseable → no expiry. */
    val expiresAtMillis: Long?,
    /** Relative rung; never set on a recovery rung. */
    val relative: Boolean = false,
    val rulesVersion: String? = null,
    /** Per-rung ask-first flag; null when the key is absent or null. */
    val askFirst: Boolean? = null,
    /** Recovery rung. */
    val recovery: Boolean = false,
) {
    /**
     * Only a time strictly after the expiry counts as expired, and a rung with no expiry never
     * expires. With expiry 1000, now 1000 gives false and now 1001 gives true.
     */
    fun isExpired(nowMillis: Long): Boolean =
        expiresAtMillis != null && nowMillis > expiresAtMillis

    companion object {
        fun parse(o: JSONObject?): Rung? {
            o ?: return null
            // A missing rung_id is the only thing that rejects the whole object. Absent keys fall
            // back to defaults such as 0 for order and remaining, or false for is_fps_cap.
            val rungId = o.optStringOrNull("rung_id") ?: return null
            // relative comes out true only when recovery is not also set. ask_first stays null,
            // rather than false, when the key is absent or JSON null.
            return Rung(
                raw = o,
                rungId = rungId,
                version = o.optStringOrNull("version").orEmpty(),
                profile = o.optString("profile"),
                cls = o.optStringOrNull("class"),
                leverClasses = o.optJSONArray("lever_classes").strings(),
                order = o.optInt("order", 0),
                remaining = o.optInt("remaining", 0),
                isFpsCap = o.optBoolean("is_fps_cap", false),
                outcome = o.optStringOrNull("outcome"),
                visualCostId = o.optStringOrNull("visual_cost_id"),
                visualCostEn = o.optStringOrNull("visual_cost_en"),
                levers = o.optJSONArray("levers").objects().map { Lever.parse(it) },
                expiresAtMillis = o.optStringOrNull("expires_at")?.let {
                    // If Instant.parse cannot read the ISO-8601 string, the failure is swallowed
                    // and expiresAtMillis becomes null, so the rung never expires.
                    runCatching { Instant.parse(it).toEpochMilli() }.getOrNull()
                },
                relative = o.optBoolean("relative", false) && !o.optBoolean("recovery", false),
                rulesVersion = o.optStringOrNull("rules_version"),
                askFirst = if (o.has("ask_first") && !o.isNull("ask_first")) o.optBoolean("ask_first") else null,
                recovery = o.optBoolean("recovery", false),
            )
        }
    }
}
