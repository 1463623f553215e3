package app.jalmetra.optimize

import org.json.JSONArray
import org.json.JSONObject

/**
 * One optimize profile's ladder: where it stands, the rungs kept, the rung on trial, the rungs
 * tried and skipped, and the baseline the next judgement compares against.
 * Wire (one entry of state.json's "profiles"): {"state", "kept", "pending", "tried", "skipped",
 * "baseline_override", "last_status", "no_change_streak", "attempts"}.
 */
data class ProfileLadder(
    val state: LadderState = LadderState.IDLE,
    val kept: List<KeptRung> = emptyList(),
    val pending: PendingRung? = null,
    val tried: List<TriedRung> = emptyList(),
    val skipped: List<SkippedRung> = emptyList(),
    /** The baseline after a restore or a kept rung, when it differs from the first kept rung's. */
    val baselineOverride: Metrics? = null,
    /** The status of the server's last answer for this ladder ("rung", "no_rule", ...). */
    val lastStatus: String? = null,
    /** Rungs in a row that changed nothing measurable. */
    val noChangeStreak: Int = 0,
    /** Rungs asked for since the ladder last moved on. */
    val attempts: Int = 0,
) {
    /** True once a rung of this ladder has been applied. */
    val hasApplied: Boolean get() = pending != null || kept.any { it.applied }

    /** True when [rung] is already on this ladder: kept (any version) or the one on trial. */
    fun repeats(rung: Rung): Boolean =
        kept.any { it.rungId == rung.rungId } || pending?.rung?.rungId == rung.rungId

    fun toJson(): JSONObject = JSONObject().apply {
        put("state", state.wireId)
        put("kept", JSONArray().also { a -> kept.forEach { a.put(it.toJson()) } })
        put("pending", pending?.toJson() ?: JSONObject.NULL)
        put("tried", JSONArray().also { a -> tried.forEach { a.put(it.toJson()) } })
        put("skipped", JSONArray().also { a -> skipped.forEach { a.put(it.toJson()) } })
        baselineOverride?.let { put("baseline_override", it.toJson()) }
        lastStatus?.let { put("last_status", it) }
        if (noChangeStreak > 0) put("no_change_streak", noChangeStreak)
        if (attempts > 0) put("attempts", attempts)
    }

    companion object {
        fun fromJson(o: JSONObject): ProfileLadder = ProfileLadder(
            state = LadderState.fromWire(o.optStringOrNull("state")),
            kept = objects(o.optJSONArray("kept")).mapNotNull(KeptRung::fromJson),
            pending = PendingRung.fromJson(o.optJSONObject("pending")),
            tried = objects(o.optJSONArray("tried")).mapNotNull(TriedRung::fromJson),
            skipped = objects(o.optJSONArray("skipped")).mapNotNull(SkippedRung::fromJson),
            baselineOverride = Metrics.fromJson(o.optJSONObject("baseline_override")),
            lastStatus = o.optStringOrNull("last_status"),
            noChangeStreak = o.optInt("no_change_streak", 0),
            attempts = o.optInt("attempts", 0),
        )
    }
}
