package app.jalmetra.optimize

import org.json.JSONObject

/**
 * Remembers that the server answered with nothing to do, so the engine stops asking until
 * [untilMillis] has passed.
 *
 * The hold is scoped to the rules version it was learned against: a known, different pack
 * version expires it.
 */
data class NoRuleHold(
    /** Epoch millis after which another ask is welcome. */
    val untilMillis: Long,
    /** Pack the hold was learned against; null means none was stated. */
    val rulesVersion: String?,
    /** Which of the nothing-verdicts it was (see [NextRungResponse.hasNothing]). */
    val status: String,
) {
    /** Whether the hold still applies at [nowMillis] under [currentRulesVersion]. */
    fun holds(nowMillis: Long, currentRulesVersion: String?): Boolean {
        // At exactly [untilMillis] the hold has already lapsed.
        if (nowMillis >= untilMillis) return false
        // Only a *known and different* version expires it; unknown on either side keeps it.
        if (currentRulesVersion != null && rulesVersion != null &&
            currentRulesVersion != rulesVersion
        ) return false
        return true
    }

    /**
     * Example: with no `retry_after_s` at now = 1,000 ms, untilMillis = 1,000 + 604,800 × 1000 =
     * 604,801,000. The 1000L factor widens to Long, so a large retry value cannot overflow Int.
     */
    companion object {
        /** Hold length in seconds (one week) when the response carries no `retry_after_s`. */
        const val DEFAULT_RETRY_SEC: Int = 604_800

        /** Derived from a response and "now". */
        fun of(response: NextRungResponse, nowMillis: Long): NoRuleHold = NoRuleHold(
            untilMillis = nowMillis + (response.retryAfterSec ?: DEFAULT_RETRY_SEC) *
                1000L,
            rulesVersion = response.effectiveRulesVersion,
            status = response.status,
        )

        /**
         * A stored object without `until` gives no hold. A non-numeric `until` reads as 0, which
         * has already expired.
         */
        fun fromJson(json: JSONObject?): NoRuleHold? {
            if (json == null || !json.has("until")) return null
            return NoRuleHold(
                untilMillis = json.optLong("until", 0L),
                rulesVersion = json.optStringOrNull("rules_version"),
                status = json.optString("status"),
            )
        }
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("until", untilMillis)
        // JSONObject.NULL keeps the key present, whereas putting a Kotlin null would remove it.
        put("rules_version", rulesVersion ?: JSONObject.NULL)
        put("status", status)
    }
}
