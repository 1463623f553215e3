package app.jalmetra.optimize

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.json.JSONObject

/**
 * The JalmeTra Optimize entitlement: trial usage, membership state and the
 * member's plan quota.
 */
data class Entitlement(
    val state: String,
    /** Games already used in the trial. */
    val trialGamesUsed: Int,
    /** The trial's game cap. */
    val trialGamesLimit: Int,
    val tier: String? = null,
    val gamesUsed: Int? = null,
    val gamesQuota: Int? = null,
    val quotaUnlimited: Boolean = false,
    /** When the current monthly member allowance resets, if known. */
    val periodResetsAt: Long? = null,
) {
    val isMember: Boolean
        get() = state == MEMBER

    /**
     * Clamped so overuse reads as none left, e.g. 5 used of 3 gives 0.
     */
    val trialGamesLeft: Int
        get() = (trialGamesLimit - trialGamesUsed).coerceAtLeast(0)

    enum class Plan { FREE, MONTHLY, UNLIMITED }

    val plan: Plan
        get() {
            val normalized = tier?.lowercase()
            return when {
                // Order matters: the unlimited flag and tier names win before membership and quota
                // are considered.
                quotaUnlimited || normalized in UNLIMITED_TIERS -> Plan.UNLIMITED
                normalized in MONTHLY_TIERS -> Plan.MONTHLY
                normalized in FREE_TIERS -> Plan.FREE
                !isMember -> Plan.FREE
                gamesQuota != null -> Plan.MONTHLY
                // A member with no known tier and no quota is treated as unlimited.
                else -> Plan.UNLIMITED
            }
        }

    /**
     * Uses the member count when present, else trial usage; never negative.
     */
    val used: Int
        get() = (gamesUsed ?: trialGamesUsed).coerceAtLeast(0)

    /**
     * A zero or negative quota is ignored in favour of limitOrDefault.
     */
    val quota: Int
        get() = gamesQuota?.takeIf { it > 0 } ?: limitOrDefault()

    fun toJson(): JSONObject = JSONObject().apply {
        put("state", state)
        put("trial_games_used", trialGamesUsed)
        put("trial_games_limit", trialGamesLimit)
        tier?.let { put("tier", it) }
        gamesUsed?.let { put("games_used", it) }
        // Unlimited is written as an explicit null so fromJson restores quotaUnlimited.
        if (quotaUnlimited) put("games_quota", JSONObject.NULL) else gamesQuota?.let { put("games_quota", it) }
        periodResetsAt?.let { put("period_resets_at", it) }
    }

    companion object {
        const val MEMBER = "member"
        const val TRIAL = "trial"
        const val NONE = "none"

        /** Fallback trial game cap. */
        const val DEFAULT_TRIAL_GAMES_LIMIT = 3

        /** Fallback monthly game quota. */
        const val DEFAULT_MONTHLY_GAMES = 3

        private val UNLIMITED_TIERS = setOf("unlimited", "optimize_unlimited", "pro", "patron")
        private val MONTHLY_TIERS = setOf("monthly", "optimize_basic", "basic")
        private val FREE_TIERS = setOf("free", "trial", "none")

        fun fromJson(o: JSONObject?): Entitlement? {
            o ?: return null
            val tier = o.optStringOrNull("tier")
            val explicitState = o.optStringOrNull("state")
            // With no state, free-like tiers mean trial and any other tier means member; with
            // neither field there is no entitlement.
            val state = explicitState ?: tier?.let { normalized ->
                if (normalized.lowercase() in FREE_TIERS) TRIAL else MEMBER
            } ?: return null
            // A games_quota key present with null marks an unlimited quota, which differs from the
            // key being absent.
            return Entitlement(
                state = state,
                trialGamesUsed = o.optIntOrNull("trial_games_used") ?: 0,
                trialGamesLimit = o.optIntOrNull("trial_games_limit") ?: 0,
                tier = tier,
                gamesUsed = o.optIntOrNull("games_used"),
                gamesQuota = o.optIntOrNull("games_quota"),
                quotaUnlimited = o.has("games_quota") && o.isNull("games_quota"),
                periodResetsAt = o.resetsAt(),
            )
        }

        /** Reads the reset time as epoch millis from seconds, millis or an ISO date/time. */
        private fun JSONObject.resetsAt(): Long? {
            if (!has("period_resets_at") || isNull("period_resets_at")) return null
            val value = opt("period_resets_at")
            (value as? Number)?.toLong()?.let { return if (it < 100_000_000_000L) it * 1000 else it }
            // Numeric strings follow the same seconds-or-millis rule before any date parsing.
            value.toString().toLongOrNull()?.let { return if (it < 100_000_000_000L) it * 1000 else it }
            // Tries a full instant, then an offset date-time, then a bare date at UTC midnight;
            // anything else gives null.
            return runCatching { Instant.parse(value.toString()).toEpochMilli() }.getOrNull()
                ?: runCatching { OffsetDateTime.parse(value.toString()).toInstant().toEpochMilli() }.getOrNull()
                ?: runCatching {
                    LocalDate.parse(value.toString()).atStartOfDay(ZoneOffset.UTC)
                        .toInstant().toEpochMilli()
                }.getOrNull()
        }
    }
}

/**
 * The game limit to show: the member's quota, else the trial's cap, with the defaults where the
 * server gave none (or no entitlement is known yet).
 */
fun Entitlement?.limitOrDefault(): Int = when {
    this == null -> Entitlement.DEFAULT_TRIAL_GAMES_LIMIT
    isMember -> gamesQuota?.takeIf { it > 0 } ?: Entitlement.DEFAULT_MONTHLY_GAMES
    else -> trialGamesLimit.takeIf { it > 0 } ?: Entitlement.DEFAULT_TRIAL_GAMES_LIMIT
}

/**
 * True when a check made at [checkedAtMillis] came before the last account change, so it speaks
 * for the previous account.
 */
fun predatesAccountChange(checkedAtMillis: Long, accountChangedAt: Long): Boolean =
    accountChangedAt > 0L && checkedAtMillis < accountChangedAt
