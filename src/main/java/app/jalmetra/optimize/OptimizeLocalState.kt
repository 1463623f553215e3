package app.jalmetra.optimize

import kotlin.collections.emptyList
import kotlin.collections.emptyMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Everything Optimize persists, keyed PER PROFILE.
 *
 * v2 keeps one [ProfileLadder] per profile, so switching profiles resumes
 * where that profile's ladder was.
 *
 * A stored v1 blob (field "v" < 2 or no "profiles" key) migrates its steps
 * (kept, pending, tried, baseline override) onto its profile. An exhausted
 * v1 ladder without a pending step migrates as EXHAUSTED.
 *
 * The v2 wire shape: {"v":2, "active_profile":"fast", "profiles":{"fast":{...}},
 * "suppression":..., "card_action":..., "outcome_queue":[...]}.
 */
data class OptimizeLocalState(
    /** The profile whose ladder [active] returns. */
    val activeProfile: OptimizeProfile? = null,
    /** One ladder per profile. */
    val profiles: Map<OptimizeProfile, ProfileLadder> = emptyMap(),
    /** The user's "don't ask again" choice. */
    val never: Boolean = false,
    val card: OptimizeCard? = null,
    val suppression: CardSuppression? = null,
    val cardAction: String? = null,
    val entitlement: Entitlement? = null,
    val entitlementCheckedAt: Long = 0,
    /** Outcome reports awaiting delivery (array order preserved). */
    val outcomeQueue: List<JSONObject> = emptyList(),
    /** The next rung, measured ahead of time. */
    val prefetched: PrefetchedRung? = null,
    /**
     * Prefer checking the power cap next.
     * Wire: `"ladder_prefer":"cap"`.
     */
    val capPreferred: Boolean = false,
    /**
     * Until when the power-cap step is not proposed; written only when set.
     * Wire: `"cap_snoozed_until":<epoch>`.
     */
    val capSnoozedUntil: Long = 0,
    /**
     * The rung the cap question concerns.
     * Wire: `"cap_question_rung":{...}`.
     */
    val capQuestionRung: SkippedRung? = null,
    /**
     * Version of the rules last seen.
     * Wire: `"last_rules_version":...`. Absent = unknown.
     */
    val lastRulesVersion: String? = null,
    /**
     * A game the rules pack has no answer for.
     * Wire: `"no_rule":{...}`.
     */
    val noRule: NoRuleHold? = null,
    /**
     * The user's GPU work-scaling preference, -1.0..2.0 (clamped on read).
     * Null = never set.
     * Wire: `"gpu_work_scaling":<number>`.
     */
    val gpuWorkScaling: Double? = null,
    /**
     * The rules version the user's game-exit save-offer dismissal covers.
     * Wire: `"exit_asked_rules_version":...`.
     */
    val exitAskedRulesVersion: String? = null,
) {
    /** The active profile's ladder, or null. */
    val active: ProfileLadder?
        get() = activeProfile?.let { profiles[it] }

    /** True once any profile has applied a change. */
    val hasChanges: Boolean
        get() = profiles.values.any { it.hasApplied }

    /**
     * An unknown profile gets a fresh empty ladder that is not stored. Pass it to withLadder to
     * keep changes.
     */
    fun ladder(profile: OptimizeProfile): ProfileLadder =
        profiles[profile] ?: ProfileLadder()

    /**
     * This replaces any ladder already held for the profile and returns a new state, leaving this
     * one unchanged.
     */
    fun withLadder(profile: OptimizeProfile, ladder: ProfileLadder): OptimizeLocalState =
        copy(profiles = profiles + (profile to ladder))

    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        put("v", VERSION)
        // Null fields are written as explicit JSON nulls, so these keys are always present in the
        // output.
        put("active_profile", activeProfile?.wireId ?: JSONObject.NULL)
        put("profiles", JSONObject().apply {
            for ((profile, ladder) in profiles) put(profile.wireId, ladder.toJson())
        })
        put("never", never)
        put("card_pending", card?.toJson() ?: JSONObject.NULL)
        put("suppression", suppression?.toJson() ?: JSONObject.NULL)
        put("card_action", cardAction ?: JSONObject.NULL)
        put("entitlement", entitlement?.toJson() ?: JSONObject.NULL)
        put("entitlement_checked_at", entitlementCheckedAt)
        put("outcome_queue", JSONArray().apply { outcomeQueue.forEach { put(it) } })
        // The remaining fields are written only when set.
        prefetched?.let { put("prefetched", it.toJson()) }
        // Omitting false and zero still round-trips, because the reader falls back to the same
        // defaults. A negative snooze time is not written and reads back as 0.
        if (capPreferred) put("ladder_prefer", PREFER_CAP)
        if (capSnoozedUntil > 0) put("cap_snoozed_until", capSnoozedUntil)
        capQuestionRung?.let { put("cap_question_rung", it.toJson()) }
        lastRulesVersion?.let { put("last_rules_version", it) }
        noRule?.let { put("no_rule", it.toJson()) }
        gpuWorkScaling?.let { put("gpu_work_scaling", it) }
        exitAskedRulesVersion?.let { put("exit_asked_rules_version", it) }
    }

    companion object {
        const val VERSION = 2
        /** Wire value of [capPreferred]. */
        const val PREFER_CAP = "cap"
        /** Bound of the outcome queue. */
        const val MAX_QUEUE = 50
        /** Bound of the tried rungs. */
        const val MAX_TRIED = 200

        fun fromJson(o: JSONObject): OptimizeLocalState {
            // A blob without "v" is treated as version 1.
            val version = o.optInt("v", 1)
            // The v2 reader runs only when "v" is at least 2 and a "profiles" key exists. Anything
            // else, including a v2 blob without "profiles", goes through the v1 migration.
            if (version >= VERSION && o.has("profiles")) {
                val profiles = o.optJSONObject("profiles") ?: JSONObject()
                // An OFF active profile reads back as null. A stored GPU work scaling outside
                // -1.0..2.0 is clamped, e.g. 3.5 reads as 2.0 and -4 as -1.0.
                return OptimizeLocalState(
                    activeProfile = OptimizeProfile.fromWire(optStringOrNull(o, "active_profile"))
                        .takeUnless { it == OptimizeProfile.OFF },
                    profiles = buildMap {
                        for (key in profiles.keys()) {
                            // Entries keyed to OFF are dropped, as are entries whose value is not
                            // a JSON object, so OFF never owns a ladder.
                            val profile = OptimizeProfile.fromWire(key)
                                .takeUnless { it == OptimizeProfile.OFF } ?: continue
                            val ladder = profiles.optJSONObject(key) ?: continue
                            put(profile, ProfileLadder.fromJson(ladder))
                        }
                    },
                    never = o.optBoolean("never", false),
                    card = OptimizeCard.fromJson(o.optJSONObject("card_pending")),
                    suppression = CardSuppression.fromJson(o.optJSONObject("suppression")),
                    cardAction = optStringOrNull(o, "card_action"),
                    entitlement = Entitlement.fromJson(o.optJSONObject("entitlement")),
                    entitlementCheckedAt = o.optLong("entitlement_checked_at", 0),
                    outcomeQueue = objects(o.optJSONArray("outcome_queue")),
                    prefetched = PrefetchedRung.fromJson(o.optJSONObject("prefetched")),
                    capPreferred = optStringOrNull(o, "ladder_prefer") == PREFER_CAP,
                    capSnoozedUntil = o.optLong("cap_snoozed_until", 0),
                    capQuestionRung = o.optJSONObject("cap_question_rung")
                        ?.let(SkippedRung::fromJson),
                    lastRulesVersion = optStringOrNull(o, "last_rules_version"),
                    noRule = NoRuleHold.fromJson(o.optJSONObject("no_rule")),
                    gpuWorkScaling = optDoubleOrNull(o, "gpu_work_scaling")
                        ?.coerceIn(-1.0, 2.0),
                    exitAskedRulesVersion = optStringOrNull(o, "exit_asked_rules_version"),
                )
            }
            return fromV1(o)
        }

        /** The v1 → v2 migration. */
        fun fromV1(o: JSONObject): OptimizeLocalState {
            // The queue is read before the profile check, so it survives even when the kept,
            // pending and tried steps are discarded.
            val queue = objects(o.optJSONArray("outcome_queue"))
            val kept = objects(o.optJSONArray("kept")).mapNotNull(KeptRung::fromJson)
            val pending = PendingRung.fromJson(o.optJSONObject("pending"))
            val profile = OptimizeProfile.fromWire(optStringOrNull(o, "profile"))
                .takeUnless { it == OptimizeProfile.OFF }
                // Without a usable profile only the outcome queue carries over.
                ?: return OptimizeLocalState(outcomeQueue = queue)
            val state = when {
                // A ladder migrates as EXHAUSTED only when no pending step exists. A v1 blob
                // marked exhausted that still holds a pending step stays TRYING.
                optStringOrNull(o, "last_status") == "exhausted" && pending == null ->
                    LadderState.EXHAUSTED
                else -> LadderState.TRYING
            }
            val ladder = ProfileLadder(
                state = state,
                kept = kept,
                pending = pending,
                tried = objects(o.optJSONArray("tried"))
                    .mapNotNull(TriedRung::fromJson),
                baselineOverride = Metrics.fromJson(o.optJSONObject("baseline_override")),
                lastStatus = optStringOrNull(o, "last_status"),
            )
            // Only the queue and the one ladder carry over. Never, card, suppression, entitlement
            // and the cap fields start at their defaults.
            return OptimizeLocalState(
                activeProfile = profile,
                profiles = mapOf(profile to ladder),
                outcomeQueue = queue,
            )
        }
    }
}
