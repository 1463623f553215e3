package app.jalmetra.optimize

import org.json.JSONArray
import org.json.JSONObject

/**
 * One kept rung, persisted as JSON.
 *
 * Besides the rung's identity it carries [levers] (the wire levers the rung set) and
 * [baseline] (the metrics it was kept against). Files without these fields read them back
 * as empty/null.
 */
data class KeptRung(
    val rungId: String,
    val version: String,
    val order: Int,
    val leverClasses: List<String>,
    val appliedAt: Long,
    val levers: List<JSONObject>,
    val baseline: Metrics?,
    val visualCostId: String? = null,
    val visualCostEn: String? = null,
    // the ladder entry this rung descends from; null when absent
    val rung: JSONObject? = null,
    val applied: Boolean = true,
    // snapshot taken before the rung, written only when present
    val before: Metrics? = null,
    // written only when greater than zero
    val resetCount: Int = 0,
    // written only when true
    val unstable: Boolean = false,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("rung_id", rungId)
        put("version", version)
        put("order", order)
        put("lever_classes", JSONArray(leverClasses))
        put("applied_at", appliedAt)
        put("levers", JSONArray().also { arr -> levers.forEach { arr.put(it) } })
        // JSONObject.NULL keeps the "baseline" key present with no baseline, whereas putting a
        // plain null would remove the key.
        put("baseline", baseline?.toJson() ?: JSONObject.NULL)
        if (visualCostId != null) put("visual_cost_id", visualCostId)
        if (visualCostEn != null) put("visual_cost_en", visualCostEn)
        if (rung != null) put("rung", rung)
        // Always written, even when true; fromJson treats a missing "applied" as true, so files
        // without it load as applied.
        put("applied", applied)
        if (before != null) put("before", before.toJson())
        // Skipping zero and false loses nothing, because fromJson falls back to 0 and false for
        // these keys.
        if (resetCount > 0) put("reset_count", resetCount)
        if (unstable) put("unstable", true)
    }

    companion object {
        /** Returns null when the object has no "rung_id". */
        fun fromJson(o: JSONObject): KeptRung? {
            val id = o.optStringOrNull("rung_id") ?: return null
            // Missing fields fall back to an empty version, zero order and time, and applied true,
            // so a partial object still loads.
            return KeptRung(
                rungId = id,
                version = o.optStringOrNull("version") ?: "",
                order = o.optInt("order", 0),
                leverClasses = o.optJSONArray("lever_classes").strings(),
                appliedAt = o.optLong("applied_at", 0L),
                levers = o.optJSONArray("levers").objects(),
                baseline = Metrics.fromJson(o.optJSONObject("baseline")),
                visualCostId = o.optStringOrNull("visual_cost_id"),
                visualCostEn = o.optStringOrNull("visual_cost_en"),
                rung = o.optJSONObject("rung"),
                applied = o.optBoolean("applied", true),
                before = Metrics.fromJson(o.optJSONObject("before")),
                resetCount = o.optInt("reset_count", 0),
                unstable = o.optBoolean("unstable", false),
            )
        }
    }
}
