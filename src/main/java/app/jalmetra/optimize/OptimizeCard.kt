/*
 * Holds one optimize card and converts it to and from a snake_case JSON object. `fromJson` rejects
 * input without `kind` and fills absent fields with null, 0 or false. `toJson` writes only
 * non-null fields and true flags, so the two round-trip. Equality and hashing replace the
 * data-class defaults: they use a hand-kept field list, and `serverDeltas` is handled separately
 * by its text.
 */
package app.jalmetra.optimize

import org.json.JSONObject

/**
 * Plain data; [kind] discriminates the card type. Wire shape: snake_case
 * (`kind`, `at`, `fps_gain_pct`, `stutter_drop_pct`, `cap_fps`, `nothing_next`).
 */
data class OptimizeCard(
    val kind: String,
    val at: Long,
    val gameName: String? = null,
    val profile: OptimizeProfile? = null,
    val cls: String? = null,
    val rungId: String? = null,
    val outcome: String? = null,
    val fpsGainPct: Int? = null,
    val stutterDropPct: Int? = null,
    val metrics: Metrics? = null,
    val capFps: Int? = null,
    val before: Metrics? = null,
    val unverified: Boolean = false,
    val serverDeltas: JSONObject? = null,
    val expectedFps: Int? = null,
    val nothingNext: Boolean = false,
) {
    companion object {
        /**
         * Values for `kind`.
         */
        const val FIRST = "first"
        const val HELPED = "helped"
        const val SHORT = "short"
        const val CAP = "cap"
        const val ENTITLEMENT = "entitlement"

        /**
         * Values for `outcome`.
         */
        const val OUTCOME_FPS = "fps"
        const val OUTCOME_STUTTER = "stutter"
        const val OUTCOME_COOLER = "cooler"
        const val OUTCOME_STABLE = "stable"
        const val OUTCOME_CRASH = "crash"
        const val NO_CHANGE = "no_change"

        const val NO_RULE = "no_rule"
        const val WORSE = "worse"
        const val DONE = "done"
        const val EXHAUSTED = "exhausted"

        /**
         * Returns null for a null object or a missing `kind`. Otherwise `at` defaults to 0 and
         * both flags default to false. A profile whose wire id maps to `OptimizeProfile.OFF` is
         * stored as null, so `toJson` later omits it rather than writing it back.
         */
        fun fromJson(o: JSONObject?): OptimizeCard? {
            if (o == null) return null
            val kind = o.optStringOrNull("kind") ?: return null
            return OptimizeCard(
                kind = kind,
                at = o.optLong("at", 0L),
                gameName = o.optStringOrNull("game_name"),
                profile = o.optStringOrNull("profile")?.let(OptimizeProfile::fromWire)
                    ?.takeUnless { it == OptimizeProfile.OFF },
                cls = o.optStringOrNull("class"),
                rungId = o.optStringOrNull("rung_id"),
                outcome = o.optStringOrNull("outcome"),
                fpsGainPct = o.optIntOrNull("fps_gain_pct"),
                stutterDropPct = o.optIntOrNull("stutter_drop_pct"),
                metrics = Metrics.fromJson(o.optJSONObject("metrics")),
                capFps = o.optIntOrNull("cap_fps"),
                before = Metrics.fromJson(o.optJSONObject("before")),
                unverified = o.optBoolean("unverified", false),
                serverDeltas = o.optJSONObject("server_deltas"),
                expectedFps = o.optIntOrNull("expected_fps"),
                nothingNext = o.optBoolean("nothing_next", false),
            )
        }
    }

    /**
     * Null fields and false flags are left out entirely, and `fromJson` restores them as null and
     * false. The `cls` property uses the wire key `class`.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("kind", kind)
        put("at", at)
        gameName?.let { put("game_name", it) }
        profile?.let { put("profile", it.wireId) }
        cls?.let { put("class", it) }
        rungId?.let { put("rung_id", it) }
        outcome?.let { put("outcome", it) }
        fpsGainPct?.let { put("fps_gain_pct", it) }
        stutterDropPct?.let { put("stutter_drop_pct", it) }
        metrics?.let { put("metrics", it.toJson()) }
        capFps?.let { put("cap_fps", it) }
        before?.let { put("before", it.toJson()) }
        if (unverified) put("unverified", true)
        serverDeltas?.let { put("server_deltas", it) }
        expectedFps?.let { put("expected_fps", it) }
        if (nothingNext) put("nothing_next", true)
    }

    /**
     * The plain fields are compared as lists. `serverDeltas` is compared by its `toString()` text,
     * so two deltas objects are equal only when their serialized text matches.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is OptimizeCard) return false
        return copy().fields() == other.copy().fields() &&
            serverDeltas?.toString() == other.serverDeltas?.toString()
    }
    /**
     * Leaves out `serverDeltas`, so cards that differ only there share a hash. Equal cards still
     * always hash alike.
     */
    override fun hashCode(): Int = copy().fields().hashCode()
    /**
     * Because `equals` and `hashCode` are overridden, any new constructor property must be added
     * here. Otherwise it is ignored by both.
     */
    private fun fields(): List<Any?> = listOf(
        kind, at, gameName, profile, cls, rungId, outcome,
        fpsGainPct, stutterDropPct, metrics, capFps, before,
        unverified, expectedFps, nothingNext,
    )
}
