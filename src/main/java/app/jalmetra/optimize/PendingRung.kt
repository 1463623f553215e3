package app.jalmetra.optimize

import org.json.JSONArray
import org.json.JSONObject

/**
 * A rung whose probe is running. `baseline` is the metrics this candidate is judged against.
 *
 * `unjudged` counts sessions whose window judged nothing; `noWindowStarts` counts sessions in
 * which no window started. Both are only written out when positive. `revert`, `appliedOps` and
 * `skippedOps` are optional apply state.
 */
data class PendingRung(
    val rung: Rung,
    val appliedAt: Long,
    val baseline: Metrics?,
    val shortSessions: Int,
    val levers: List<JSONObject>,
    val revert: String? = null,
    val appliedOps: Int? = null,
    val skippedOps: Int? = null,
    /** When this rung's probe began. */
    val trialStartedAt: Long? = null,
    val unjudged: Int = 0,
    val noWindowStarts: Int = 0,
) {
    /**
     * Optional fields are left out when null and the counters are left out when zero, so fromJson
     * reads absent keys back to those same defaults.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("rung", rung.raw)
        put("applied_at", appliedAt)
        // Baseline is written as JSON null rather than omitted, so the key is always present even
        // without metrics.
        put("baseline", baseline?.toJson() ?: JSONObject.NULL)
        put("short_sessions", shortSessions)
        put("levers", JSONArray().apply { levers.forEach { put(it) } })
        revert?.let { put("revert", it) }
        appliedOps?.let { put("applied_ops", it) }
        skippedOps?.let { put("skipped_ops", it) }
        trialStartedAt?.let { put("trial_started_at", it) }
        // Zero is omitted; fromJson defaults a missing count to 0, so round-trips match.
        if (unjudged > 0) put("unjudged", unjudged)
        if (noWindowStarts > 0) put("no_window_starts", noWindowStarts)
    }

    /** The kept-profile entry this pending rung becomes once its probes pass. */
    fun toKept(newBaseline: Metrics?): KeptRung = KeptRung(
        rungId = rung.rungId,
        version = rung.version,
        order = rung.order,
        leverClasses = rung.leverClasses,
        appliedAt = appliedAt,
        levers = levers,
        baseline = newBaseline,
        visualCostId = rung.visualCostId,
        visualCostEn = rung.visualCostEn,
        rung = rung.raw,
        // The baseline the keep decision was judged against.
        before = baseline,
    )

    companion object {
        fun fromJson(o: JSONObject?): PendingRung? {
            o ?: return null
            // A missing or unparsable rung drops the whole record instead of building a rung-less
            // entry.
            val rung = Rung.parse(o.optJSONObject("rung")) ?: return null
            return PendingRung(
                rung = rung,
                appliedAt = o.optLong("applied_at", 0L),
                baseline = Metrics.fromJson(o.optJSONObject("baseline")),
                shortSessions = o.optInt("short_sessions", 0),
                levers = objects(o.optJSONArray("levers")),
                revert = optStringOrNull(o, "revert"),
                appliedOps = optIntOrNull(o, "applied_ops"),
                skippedOps = optIntOrNull(o, "skipped_ops"),
                trialStartedAt = optLongOrNull(o, "trial_started_at"),
                unjudged = o.optInt("unjudged", 0),
                noWindowStarts = o.optInt("no_window_starts", 0),
            )
        }
    }
}
