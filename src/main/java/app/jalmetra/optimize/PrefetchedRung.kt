package app.jalmetra.optimize

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One prefetched rung.
 *
 * Everything captured when the rung was pulled is frozen here and checked again before it is applied: the rung itself,
 * when it was fetched, the profile it was fetched under, the device [PrefetchKey], the exact KEPT list, the rules version
 * and whether a frame-rate cap was already asked about.
 */
data class PrefetchedRung(
    val rung: Rung,
    /** Epoch millis, captured with the rung — the [MAX_AGE_MS] freshness anchor. */
    val fetchedAt: Long,
    val profile: OptimizeProfile,
    val key: PrefetchKey,
    /**
     * The ids, in ladder order, of the applied rungs the ladder had KEPT when the rung was fetched. [isUsable] accepts the
     * prefetch only if the ladder now has the SAME kept ids IN THE SAME ORDER.
     */
    val kept: List<String>,
    /** The rules version the rung was fetched against — null when absent. */
    val rulesVersion: String? = null,
    /** The user has answered the prompt for a frame-rate cap in this rung. */
    val capAsked: Boolean = false,
) {

    /** True when this prefetch has no rules version, or one that differs from a known [lastRulesVersion]. */
    fun staleRules(lastRulesVersion: String?): Boolean = rulesVersion == null ||
        lastRulesVersion != null && rulesVersion != lastRulesVersion

    /**
     * Decide whether this prefetch may be applied right now. Not usable on ANY of:
     *  - fetched more than [MAX_AGE_MS] ago, or in the future,
     *  - stale rules (see [staleRules]),
     *  - a frame-rate cap rung that was not asked about and is not explicitly marked as not needing the prompt,
     *  - the rung is expired,
     *  - the profile or device key differs from the one at fetch time,
     *  - the kept list the rung was derived from no longer matches the live ladder's kept list,
     *  - the rung (same id and version) was already tried, or the ladder reports it as a repeat.
     */
    fun isUsable(nowMillis: Long, profile: OptimizeProfile, key: PrefetchKey, ladder: ProfileLadder, lastRulesVersion: String?): Boolean =
        (nowMillis - fetchedAt) in 0..MAX_AGE_MS &&
            !staleRules(lastRulesVersion) &&
            (!rung.isFpsCap || capAsked || rung.askFirst == false) && // a cap stays gated until the user has seen the prompt
            !rung.isExpired(nowMillis) &&
            this.profile == profile && this.key == key &&
            kept == keptIds(ladder) &&
            ladder.tried.none { it.rungId == rung.rungId && it.version == rung.version } &&
            !ladder.repeats(rung)

    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        // The raw rung JSON is stored so that Rung.parse in fromJson can rebuild it.
        put("rung", rung.raw)
        put("fetched_at", fetchedAt)
        put("profile", profile.wireId)
        put("executable_path", key.executablePath)
        put("dxwrapper", key.dxwrapper)
        put("fps_limit", key.fpsLimit)
        // JSONArray keeps list order, which matters because isUsable compares kept ids in order,
        // not as a set.
        put("kept", JSONArray(kept))
        // Written only when present; on read a missing key comes back null, and staleRules treats
        // null as stale, so such a prefetch never passes isUsable.
        if (rulesVersion != null) put("rules_version", rulesVersion)
        // Written only when true; fromJson defaults a missing cap_asked to false, so the round
        // trip keeps the value.
        if (capAsked) put("cap_asked", true)
    }

    /**
     * MAX_AGE_MS works out to 7 × 86,400,000 = 604,800,000 ms.
     */
    companion object {
        /** One week. */
        const val MAX_AGE_MS: Long = 7L * 24 * 60 * 60 * 1000

        /** The ids of the ladder's applied kept rungs, in ladder order. */
        fun keptIds(ladder: ProfileLadder): List<String> =
            ladder.kept.filter { it.applied }.map { it.rungId }

        /**
         * Any missing or unparseable rung or profile drops the whole prefetch rather than keeping
         * a partial one.
         */
        fun fromJson(o: JSONObject?): PrefetchedRung? {
            if (o == null) return null
            val rung = Rung.parse(o.optJSONObject("rung")) ?: return null
            val profile = OptimizeProfile.fromWire(o.optStringOrNull("profile")) ?: return null
            if (profile == OptimizeProfile.OFF) return null // an OFF profile is rejected
            // A missing fetched_at reads as 0, so the age check in isUsable fails for any current
            // epoch time and the prefetch is never applied.
            return PrefetchedRung(
                rung = rung,
                fetchedAt = o.optLong("fetched_at", 0L),
                profile = profile,
                key = PrefetchKey(
                    executablePath = o.optString("executable_path"),
                    dxwrapper = o.optString("dxwrapper"),
                    fpsLimit = o.optInt("fps_limit", 0),
                ),
                kept = strings(o.optJSONArray("kept")),
                rulesVersion = o.optStringOrNull("rules_version"),
                capAsked = o.optBoolean("cap_asked", false),
            )
        }
    }
}
