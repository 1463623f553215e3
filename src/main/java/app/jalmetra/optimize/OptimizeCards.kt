package app.jalmetra.optimize

import kotlin.math.roundToInt
import org.json.JSONObject

object OptimizeCards {
    // Every verdict class the judge knows.
    val CLASSES = setOf("gpu", "thermal_gpu", "cpu_single", "cpu_multi", "memory", "present_locked", "sync_spin")

    const val SYNC_SPIN = "sync_spin"

    // Classes a session may open a card for: everything except sync_spin.
    val CARD_CLASSES = CLASSES - SYNC_SPIN

    // Silence after "not now".
    const val SUPPRESS_MS = 7L * 24 * 60 * 60 * 1000

    // Snooze after the cap question is declined.
    const val CAP_SNOOZE_MS = 604_800_000L

    val SUGGESTED_PROFILE = OptimizeProfile.BALANCED

    const val ACTION_OPTIMIZE = "optimize"
    const val ACTION_KEEP_GOING = "keep_going"
    const val ACTION_KEEP_CHANGES = "keep_changes"
    const val ACTION_UNDO = "undo"
    // Sent on the wire as undo.
    const val ACTION_UNDO_ALL = "undo_all"
    const val ACTION_NOT_NOW = "not_now"
    const val ACTION_STOP = "stop"
    const val ACTION_NEVER = "never"
    const val ACTION_OK = "ok"
    // Wire value for membership, and for optimize on a first card.
    const val WIRE_ACCEPTED = "accepted"
    const val ACTION_MEMBERSHIP = "membership"
    const val ACTION_CAP = "cap"
    const val WIRE_CONTINUE = "continue"
    const val ACTION_DISMISSED = "dismissed"
    const val ACTION_HAPPY = "happy"

    // Card field value while a profile is active and the verdict is still pending.
    const val CARD_PENDING = "pending"

    // First-card gates.
    const val MIN_GAMEPLAY_SEC = 300
    // Steady fps below this makes a hot session ask for a cap.
    const val CAP_HEAT_FPS = 45.0
    // No-change rungs in a row after which a hot session asks for a cap.
    const val CAP_NO_CHANGE_STREAK = 2
    /**
     * One day.
     */
    const val ENTITLEMENT_RECHECK_MS = 86_400_000L

    // Reasons a card was suppressed (the suppressed:<reason> value
    // of perf_verdict.card).
    const val SUPPRESSED_NEVER = "never"
    const val SUPPRESSED_NOT_NOW = "not_now"
    const val SUPPRESSED_PROFILE = "profile_active"
    const val SUPPRESSED_CARD_WAITING = "card_waiting"
    const val SUPPRESSED_NOT_CONFIDENT = "not_confident"
    const val SUPPRESSED_SHORT = "short"
    const val SUPPRESSED_CLASS = "class"
    const val SUPPRESSED_RAN_FINE = "ran_fine"
    const val SUPPRESSED_NO_RULE = "no_rule"
    const val SUPPRESSED_CAP_SNOOZED = "cap_snoozed"

    // Whether an applied tweak measurably helped: gained at least
    // this much frame rate...
    const val MIN_NAMED_GAIN_PCT = 5
    // ...or pushed the throttle onset at least this much later.
    const val MIN_STABLE_GAIN_SEC = 60

    // Fixed cap ladder, highest first.
    private val CAP_VALUES = listOf(45, 40, 30)

    // A cap must sit at or below this share of the steady fps.
    private const val CAP_SHARE = 0.75

    // Ladder states after which a hot session asks for a cap.
    private val ENDED = setOf(LadderState.EXHAUSTED, LadderState.DONE, LadderState.WAITING)

    // A gain is shown when fps or stutter improved, or when throttling
    // started clearly later (or not at all) than before.
    fun showsGain(card: OptimizeCard): Boolean {
        if (card.fpsGainPct != null || card.stutterDropPct != null) return true
        val before = card.before?.throttleOnsetSec ?: return false
        val metrics = card.metrics ?: return false
        // A rung that removes throttling entirely counts as a gain. Otherwise onset must move at
        // least a minute later, e.g. 120 s before needs 180 s or more after.
        val after = metrics.throttleOnsetSec ?: return true
        return after >= before + MIN_STABLE_GAIN_SEC
    }

    // Declining the cap snoozes the question; a ladder paused on it
    // goes back to trying.
    fun capDeclined(state: OptimizeLocalState, nowMillis: Long): OptimizeLocalState {
        // The snooze is set even when no profile is active.
        val snoozed = state.copy(capSnoozedUntil = nowMillis + CAP_SNOOZE_MS)
        val profile = snoozed.activeProfile ?: return snoozed
        val ladder = snoozed.ladder(profile)
        // Only a ladder paused on this very question resumes. Other pauses stay.
        return if (ladder.state == LadderState.PAUSED &&
            ladder.lastStatus == "cap_question") {
            snoozed.withLadder(profile, ladder.copy(state = LadderState.TRYING))
        } else snoozed
    }

    // What to do with a cap rung when no question was asked for it.
    enum class UnaskedCap { ASK, SKIP, END, APPLY }

    fun unaskedCap(state: OptimizeLocalState, rung: Rung, nowMillis: Long): UnaskedCap =
        when {
            // Only an explicit false skips the question, and it applies the rung even when the
            // user said "never". A null askFirst still asks.
            rung.askFirst == false -> UnaskedCap.APPLY
            state.never -> UnaskedCap.END
            // A snoozed question, or a rung that sets no positive fpsLimit, is skipped rather than
            // asked.
            nowMillis >= state.capSnoozedUntil && capFps(rung.raw) != null -> UnaskedCap.ASK
            else -> UnaskedCap.SKIP
        }

    // The ladder's skipped rungs plus the cap rung the user declined,
    // while that decline is still snoozing.
    fun requestSkipped(
        state: OptimizeLocalState,
        ladder: ProfileLadder,
        nowMillis: Long,
    ): List<SkippedRung> {
        // Once the cap is preferred or the snooze has run out, the declined rung is no longer
        // reported as skipped.
        val card = state.capQuestionRung
            ?.takeIf { !state.capPreferred && nowMillis < state.capSnoozedUntil }
            ?: return ladder.skipped
        // Matching on rungId and version keeps a rung the ladder already skipped from appearing
        // twice.
        return if (ladder.skipped.any {
                it.rungId == card.rungId && it.version == card.version
            }) ladder.skipped else ladder.skipped + card
    }

    // "exhausted" when some kept rung was applied, else "no_rule".
    fun endCard(ladder: ProfileLadder): String =
        if (ladder.kept.any { it.applied }) "exhausted" else "no_rule"

    // Adjusts a helped/no_change card to the answer of the next-rung
    // request; null drops it.
    fun afterNextAnswer(card: OptimizeCard, status: String?): OptimizeCard? {
        if (card.kind != "helped" && card.kind != "no_change") return null
        return when (status) {
            "exhausted" -> card.copy(kind = "exhausted")
            "not_settings", "no_rule" ->
                if (card.nothingNext) null else card.copy(nothingNext = true)
            else -> null
        }
    }

    // The value of the verdict events' perf_verdict.card field.
    fun cardField(shown: Boolean, block: String?): String =
        if (shown) "shown" else "suppressed:${block ?: "none"}"

    fun cardBeforeJudging(state: OptimizeLocalState, session: Metrics, nowMillis: Long): String {
        // An active profile reports "pending" rather than the profile_active hold that
        // firstCardBlock would give.
        if (state.activeProfile != null) return CARD_PENDING
        val block = firstCardBlock(state, session, nowMillis)
        return cardField(block == null, block)
    }

    // The first reason a card may not open for this session, or null
    // when it may.
    fun firstCardBlock(
        state: OptimizeLocalState, session: Metrics, nowMillis: Long,
        rulesVersion: String? = null,
        fpsCap: Int = 0,
    ): String? {
        // Order decides which reason is reported. User holds come before session quality.
        userHold(state, session, nowMillis, rulesVersion)?.let { return it }
        if (session.confident != true) return SUPPRESSED_NOT_CONFIDENT
        if (session.gameplaySec < MIN_GAMEPLAY_SEC) return SUPPRESSED_SHORT
        if (session.cls !in CARD_CLASSES) return SUPPRESSED_CLASS
        if (ranFine(session, fpsCap)) return SUPPRESSED_RAN_FINE
        return null
    }

    // Holds that come from the user's own answers and state. A
    // "not now" snooze lifts early only when this session compares
    // worse than the one it was given on.
    fun userHold(
        state: OptimizeLocalState, session: Metrics?, nowMillis: Long,
        rulesVersion: String? = null,
    ): String? {
        // Only one of these three is reported, in this precedence.
        if (state.never) return SUPPRESSED_NEVER
        else if (state.activeProfile != null) return SUPPRESSED_PROFILE
        else if (state.card != null) return SUPPRESSED_CARD_WAITING
        if (state.noRule?.holds(nowMillis, rulesVersion) == true)
            return SUPPRESSED_NO_RULE
        if (nowMillis < state.capSnoozedUntil)
            return SUPPRESSED_CAP_SNOOZED
        val snooze = state.suppression ?: return null
        if (nowMillis >= snooze.untilMillis) return null
        // A snooze with no remembered session holds for its full term.
        val then = snooze.metrics
            ?: return SUPPRESSED_NOT_NOW
        // With no session to compare, the snooze holds.
        return if (session != null &&
            OptimizeJudge.compare(then, session, false) == "worse") null
        else SUPPRESSED_NOT_NOW
    }

    // The session held its target, was not hot and barely stuttered.
    fun ranFine(session: Metrics, fpsCap: Int): Boolean {
        if (OptimizeTarget.holdsTarget(session, session.refreshHz, fpsCap) &&
            !OptimizeTarget.hot(session, session.refreshHz, fpsCap)) {
            // A missing stutter share counts as zero.
            if ((session.stutterShare ?: 0.0) < 0.02) return true
        }
        return false
    }

    fun offerFirst(state: OptimizeLocalState, session: Metrics, nowMillis: Long): Boolean =
        firstCardBlock(state, session, nowMillis) == null

    // What a next-rung response offers.
    enum class Offer { CARD, CAP, HOLD, UNVERIFIED }

    // A missing or half-built response carries no orders.
    fun offerOf(response: NextRungResponse?): Offer =
        if (response == null)
            Offer.UNVERIFIED
        else if (response.hasNothing || response.status == "exhausted")
            /**
             * An exhausted or empty response holds even if it also carries a rung.
             */
            Offer.HOLD
        else if (response.status == "rung" && response.rung == null)
            /**
             * A "rung" status without a rung is treated like a missing response.
             */
            Offer.UNVERIFIED
        else if (response.status == "rung" && response.rung?.isFpsCap == true
            && response.rung?.askFirst != false) Offer.CAP
        else if (response.status == "rung" || response.status == "entitlement_required")
            /**
             * Any other status, including an unknown one, carries no orders.
             */
            Offer.CARD
        else Offer.UNVERIFIED

    // The props with one field upserted into the perf_verdict map.
    // Non-string keys and null values of that map are dropped; props
    // come back unchanged when there is no map or value is null.
    fun withVerdictField(props: Map<String, Any?>, key: String, value: Any?): Map<String, Any?> {
        // A perf_verdict value that is not a map leaves props unchanged.
        val frame = props["perf_verdict"] as? Map<*, *> ?: return props
        if (value == null) return props
        // Insertion order is kept, so an existing key is replaced in place.
        val strict = LinkedHashMap<String, Any>()
        for ((k, v) in frame) {
            if (k is String && v != null) strict[k] = v
        }
        strict[key] = value
        return props + ("perf_verdict" to strict)
    }

    fun withCard(props: Map<String, Any?>, card: String?) =
        withVerdictField(props, "card", card)

    // The value a card action is reported under.
    fun wireAction(action: String, cardKind: String?): String = when (action) {
        ACTION_MEMBERSHIP -> WIRE_ACCEPTED
        WIRE_CONTINUE -> WIRE_CONTINUE
        ACTION_UNDO_ALL -> ACTION_UNDO
        ACTION_KEEP_CHANGES -> ACTION_HAPPY
        // Optimize on a first card is reported as accepting.
        ACTION_OPTIMIZE -> if (cardKind == "first") WIRE_ACCEPTED else ACTION_OPTIMIZE
        // Unlisted actions, including not_now and ok, are reported as dismissed.
        ACTION_CAP, ACTION_STOP, ACTION_UNDO, ACTION_HAPPY, ACTION_NEVER, ACTION_KEEP_GOING -> action
        else -> ACTION_DISMISSED
    }

    // After an entitlement refusal, ask again only once the check is
    // stale, predates an account change, or the refusal no longer holds.
    fun shouldAskAfterTrial(
        ladder: ProfileLadder, entitlement: Entitlement?, checkedAtMillis: Long,
        isMember: Boolean, nowMillis: Long, accountChangedAt: Long = 0L,
    ): Boolean {
        // Only an entitlement refusal can hold back the question.
        return if (ladder.lastStatus == "entitlement_required") {
            if (predatesAccountChange(checkedAtMillis, accountChangedAt)) true
            else if (entitlement?.state == "none" && !isMember)
                // Only a confirmed "none" for a non-member waits a day. An unknown entitlement
                // asks again at once.
                nowMillis - checkedAtMillis >= ENTITLEMENT_RECHECK_MS
            else true
        } else true
    }

    // The positive fpsLimit a cap rung sets, or null for every other rung.
    fun capFps(rung: JSONObject?): Int? {
        val parsed = Rung.parse(rung ?: return null)
            ?.takeIf { it.isFpsCap } ?: return null
        return parsed.levers.filterIsInstance<Lever.ContainerSet>()
            .flatMap { it.set }
            .firstOrNull { it.first == "fpsLimit" }
            ?.second?.trim()?.toIntOrNull()?.takeIf { it > 0 }
    }

    // Highest cap at or below CAP_SHARE of the steady fps; null when the
    // steady fps is at or below the lowest cap, the lowest cap when
    // there is no steady fps.
    fun capValue(steadyFps: Double?): Int? {
        // A missing or non-positive steady fps still gets the lowest cap, but a known steady fps
        // at or below it gets none, because a cap there would not hold the game back.
        if (steadyFps == null || steadyFps <= 0.0) return CAP_VALUES.last()
        if (steadyFps <= CAP_VALUES.last()) return null
        // Example: steady 60 gives 45 (60 × 0.75 = 45); steady 50 gives 30 (37.5 is below both 45
        // and 40); steady 35 gives 26.25, which no cap fits, so it falls back to 30.
        return CAP_VALUES.firstOrNull {
            it <= steadyFps * CAP_SHARE
        } ?: CAP_VALUES.last()
    }

    // The cap to ask about for a hot session, or null. Nothing when a
    // cap is already pending or applied, or the current cap is already
    // at or below it.
    fun capDecision(
        verdict: String?, metrics: Metrics?, ladder: ProfileLadder?, profile: OptimizeProfile?,
        fpsCap: Int = 0, refreshHz: Double? = null,
    ): Int? {
        // Without metrics, heat is judged from the verdict class alone.
        val heat = if (metrics != null) OptimizeTarget.hot(metrics, refreshHz, fpsCap)
        else verdict == "thermal_gpu"
        if (!heat) return null
        if (ladder != null) {
            if (ladder.pending?.rung?.isFpsCap == true) return null
            if (ladder.kept.any { it.applied && capFps(it.rung) != null }) return null
        }
        val steady = metrics?.steadyFps
        val cap = capValue(steady) ?: return null
        // An fpsCap of 0 means no cap is set. A current cap already at or below the proposed one
        // makes the question pointless.
        if (fpsCap in 1..cap) return null
        // Heat alone is not enough. The cap is asked about only when steady fps is below
        // CAP_HEAT_FPS, the ladder has ended or stalled, or the profile is POWER.
        val fires = (steady != null && steady < CAP_HEAT_FPS) ||
            (ladder != null && (ladder.state in ENDED || ladder.noChangeStreak >= CAP_NO_CHANGE_STREAK)) ||
            profile == OptimizeProfile.POWER
        return if (fires) cap else null
    }

    fun capQuestion(
        state: OptimizeLocalState, session: Metrics, fpsCap: Int, nowMillis: Long,
        refreshHz: Double? = null,
    ): Int? {
        // The cap question obeys the same never, preference and snooze gates as the decline path.
        if (state.never || state.capPreferred || nowMillis < state.capSnoozedUntil) return null
        val profile = state.activeProfile
        val ladder = profile?.let { state.ladder(it) }
        // No cap question while the ladder is waiting on an entitlement refusal.
        if (ladder?.lastStatus == "entitlement_required") return null
        return capDecision(session.cls, session, ladder, profile, fpsCap, refreshHz)
    }

    // "not now": a week of silence, remembering the session it was given on.
    fun notNow(card: OptimizeCard, nowMillis: Long) =
        CardSuppression(nowMillis + SUPPRESS_MS, card.metrics)

    // Steady fps gain in percent, when at least MIN_NAMED_GAIN_PCT.
    fun fpsGainPct(before: Metrics?, after: Metrics): Int? {
        val b = before?.steadyFps ?: return null
        val a = after.steadyFps ?: return null
        if (b <= 0.0 || a <= b) return null
        // Example: 40 → 46 steady fps gives 15%, while 40 → 41.6 gives 4% and is dropped.
        val pct = ((a / b - 1) * 100).roundToInt()
        return pct.takeIf { it >= MIN_NAMED_GAIN_PCT }
    }

    // Stutter share drop in percent, when at least MIN_NAMED_GAIN_PCT.
    fun stutterDropPct(before: Metrics?, after: Metrics): Int? {
        val b = before?.stutterShare ?: return null
        val a = after.stutterShare ?: return null
        if (b <= 0.0 || a >= b) return null
        // Example: a stutter share of 0.10 → 0.08 is a 20% drop.
        val pct = ((b - a) / b * 100).roundToInt()
        return pct.takeIf { it >= MIN_NAMED_GAIN_PCT }
    }

    // The rung's own outcome, else the profile's; "stable" when the
    // named gain was not measured.
    fun helpedOutcome(
        rungOutcome: String?, profile: OptimizeProfile, fpsGainPct: Int?,
        stutterDropPct: Int?,
    ): String {
        val outcome: String = when (rungOutcome) {
            "stutter" -> "stutter"
            "cooler" -> "cooler"
            "stable" -> "stable"
            "fps" -> "fps"
            else -> when (profile) {
                OptimizeProfile.PERFORMANCE, OptimizeProfile.POTATO -> "fps"
                OptimizeProfile.BALANCED, OptimizeProfile.QUALITY -> "stutter"
                OptimizeProfile.POWER, OptimizeProfile.OFF -> "stable"
            }
        }
        // A gain that was not measured is reported as "stable", never as fps or stutter.
        return if ((outcome == "fps" && fpsGainPct == null) ||
            (outcome == "stutter" && stutterDropPct == null)) "stable" else outcome
    }
}
