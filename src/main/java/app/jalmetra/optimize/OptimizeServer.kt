package app.jalmetra.optimize

import org.json.JSONException
import org.json.JSONObject

/**
 * Server-advice half of the Optimize Center.
 *
 * Pure functions that decide when a session asks the server, how the server's first-card answer
 * combines with the local decision, and how a server judgement folds back into the local ladder.
 */
object OptimizeServer {

    /** What [firstDecision] resolves to: a card to show, or a block reason to store. */
    data class FirstDecision(val card: OptimizeCard?, val block: String?)

    /** Block reasons that withhold the card. */
    val VERDICT_BLOCKS: Set<String> = setOf("not_confident", "short", "class")

    /** Local blocks that still ask the server at exit. */
    val ASKED_BLOCKS: Set<String> = setOf("not_confident", "class")

    /** Throttled sessions additionally ask on a `ran_fine` block. */
    val THROTTLED_ASKED_BLOCKS: Set<String> = ASKED_BLOCKS + "ran_fine"

    /** Block reason used when the server withholds the card without giving one. */
    const val BLOCK_SERVER: String = "server"

    /** Rules version label when none has been stamped. */
    const val UNKNOWN_RULES: String = "unknown"

    /** Minimum gameplay seconds before a session is asked. */
    const val ASK_GAMEPLAY_SEC: Int = 60

    /** Minimum play seconds before a re-ask. */
    const val ASK_PLAY_SEC: Int = 180

    /** Verdicts that keep the pending rung; these revert it. */
    private val KEEP = setOf("helped", "not_comparable")
    /**
     * Results in neither set, "crash" among them, change the pending rung only through the tried
     * entry.
     */
    private val REVERT = setOf("worse", "no_change")

    /** The only after-window cards the server may choose; anything else is ignored. */
    private val AFTER_CARDS = setOf("helped", "no_change", "worse", "done")

    /** A session that hit a throttle onset after enough gameplay is asked about even if it looked fine. */
    fun throttledSession(session: Metrics): Boolean =
        session.throttleOnsetSec != null && session.gameplaySec >= ASK_GAMEPLAY_SEC

    /**
     * Whether a session asks the server at exit. With no local block, always ask.
     *
     * [throttled] sessions additionally ask on any block in [THROTTLED_ASKED_BLOCKS]. Otherwise only
     * [ASKED_BLOCKS] ask, after enough gameplay, and only once per rules version.
     */
    fun asksAtExit(
        localBlock: String?,
        gameplaySec: Int,
        userHold: String?,
        askedRulesVersion: String?,
        rulesVersion: String?,
        throttled: Boolean = false,
    ): Boolean {
        // No local block asks even with a user hold or a rules version already asked; a hold is
        // checked after this.
        if (localBlock == null) return true
        if (userHold != null) return false
        // A throttled session skips the gameplay and rules-version checks, and "ran_fine" asks
        // only when throttled.
        if (throttled && localBlock in THROTTLED_ASKED_BLOCKS) return true
        if (localBlock !in ASKED_BLOCKS) return false
        if (gameplaySec < ASK_GAMEPLAY_SEC) return false
        // A null rules version compares as UNKNOWN_RULES, so a stored "unknown" counts as already
        // asked.
        return askedRulesVersion != (rulesVersion ?: UNKNOWN_RULES)
    }

    /**
     * The first-card decision, given the local block (or null), the proposed card, and the server's
     * answer (null when there is none). Falls back to the local decision when the server gives no
     * show_card answer.
     */
    fun firstDecision(
        localBlock: String?,
        card: OptimizeCard,
        server: ServerVerdict?,
        capFps: Int?,
    ): FirstDecision {
        val local = if (localBlock != null) FirstDecision(card = null, block = localBlock)
        else FirstDecision(card = card, block = null)
        if (server == null) return local
        // The server's "no_samples" block defers to the local decision.
        if (server.blockReason == "no_samples") return local
        // Without show_card the local decision stands even if the server sent a block reason.
        val showCard = server.showCard ?: return local
        if (!showCard) return FirstDecision(card = null, block = server.blockReason ?: BLOCK_SERVER)

        // Off-list class ⇒ withhold.
        val cls = server.cls ?: card.cls
        // The class check uses the server's class when given, so a server class can withhold a
        // card the local one would show.
        if (cls !in OptimizeCards.CARD_CLASSES) return FirstDecision(card = null, block = "class")
        val suggested = server.suggestedProfile ?: card.profile
        // An explicit capFps argument wins over the card's own cap.
        val cap = capFps ?: card.capFps
        val kind = when (server.cardKind) {
            // A cap card needs a cap value; without one it shows as a first card.
            "cap" -> if (cap != null) "cap" else "first"
            "first" -> "first"
            else -> card.kind
        }
        // The card's cap is replaced only for a cap card; other kinds keep the card's capFps
        // unchanged.
        return FirstDecision(
            card = card.copy(
                kind = kind,
                profile = suggested,
                cls = server.cls ?: card.cls,
                capFps = if (kind == "cap") cap else card.capFps,
            ),
            block = null,
        )
    }

    /**
     * The after-window card kind to show: the server's after_card_kind when it is a known card,
     * otherwise derived from the judgement's result, defaulting to "worse".
     */
    fun afterCardKind(judgement: ServerJudgement): String {
        val it = judgement.afterCardKind
        // An unknown after_card_kind is ignored rather than shown.
        if (it != null && it in AFTER_CARDS) return it
        return when (judgement.result) {
            "helped" -> "helped"
            "not_comparable" -> "helped"
            "no_change" -> "no_change"
            else -> "worse"
        }
    }

    /**
     * Fold one server verdict into the stored ladder and return the updated local state. Crash
     * verdicts and rungs already recorded as crashed leave the state untouched.
     */
    fun applyJudgement(
        state: OptimizeLocalState,
        profile: OptimizeProfile,
        rungId: String,
        judgement: ServerJudgement,
        after: Metrics?,
    ): OptimizeLocalState {
        // A crash verdict changes nothing, not even the tried entry or the card.
        if (judgement.result == "crash") return state

        var ladder = state.ladder(profile)
        // indexOfLast picks the latest try when a rung was tried more than once.
        val index = ladder.tried.indexOfLast { it.rungId == rungId }
        // An unknown rung leaves both the ladder and the card as they were.
        if (index < 0) return state
        if (ladder.tried[index].result == "crash") return state

        // The tried entry takes the verdict even when no pending or kept rung matches below.
        ladder = ladder.copy(
            tried = ladder.tried.toMutableList().apply {
                this[index] = this[index].copy(
                    result = judgement.result,
                    reason = judgement.reason,
                )
            },
        )
        val pending = ladder.pending
        val kept = ladder.kept.lastOrNull()

        when {
            // Only a pending rung with a non-crash revert value is settled here; any other pending
            // rung keeps only the tried update.
            pending != null && pending.rung.rungId == rungId &&
                pending.revert != null && pending.revert != "crash" -> when (judgement.result) {
                in KEEP -> ladder = ladder.copy(
                    kept = ladder.kept + pending.toKept(after ?: pending.baseline),
                    pending = null,
                )
                in REVERT -> ladder = ladder.copy(
                    pending = pending.copy(revert = judgement.result),
                )
            }
            // Reopens the last kept rung with the verdict as its revert, and moves a DONE ladder
            // back to TRYING so the revert runs.
            pending == null && kept != null && kept.rungId == rungId &&
                judgement.result in REVERT -> {
                // Reopen the last kept rung as pending so it goes through the revert path.
                // An unparseable rung has nothing to roll back.
                val rung = Rung.parse(kept.rung)
                // When the rung cannot be parsed, the kept entry stays in place.
                if (rung != null) {
                    ladder = ladder.copy(
                        kept = ladder.kept.dropLast(1),
                        state = if (ladder.state == LadderState.DONE) LadderState.TRYING else ladder.state,
                        pending = PendingRung(
                            rung,
                            kept.appliedAt,
                            kept.before,
                            0,
                            kept.levers,
                            judgement.result,
                        ),
                    )
                }
            }
        }
        var updated = state.withLadder(profile, ladder)

        // Align the card to the server's verdict so the user sees the same after-window answer.
        val current = state.card
        // Only an after-window card for this rung is aligned; a crash outcome is never
        // overwritten.
        if (current != null && current.rungId == rungId &&
            current.kind in AFTER_CARDS && current.outcome != "crash"
        ) {
            val kind = afterCardKind(judgement)
            val outcome = when (kind) {
                "helped" -> OptimizeCards.helpedOutcome(
                    current.outcome,
                    profile,
                    current.fpsGainPct,
                    current.stutterDropPct,
                )
                // "worse" and "no_change" keep the current outcome
                else -> current.outcome
            }
            // Gain figures survive only on a helped card; worse and no_change cards clear them.
            val integer = if (kind == "helped") {
                current.fpsGainPct
            } else {
                null
            }
            val integer1 = if (kind == "helped") {
                current.stutterDropPct
            } else {
                null
            }
            // Missing server deltas keep the card's earlier deltas.
            val deltas = judgement.deltas
            updated = updated.copy(
                card = current.copy(
                    kind = kind,
                    outcome = outcome,
                    fpsGainPct = integer,
                    stutterDropPct = integer1,
                    serverDeltas = deltas ?: current.serverDeltas,
                ),
            )
        }
        return updated
    }

    /** Add the fps limit and user fps cap to the outcome, clamped at zero. */
    @Throws(JSONException::class)
    fun putLimits(outcome: JSONObject, fpsLimit: Int?, userFpsCap: Int?): JSONObject {
        // A null value adds no key; a negative one is stored as 0, so -5 becomes 0. The same
        // object is mutated and returned.
        fpsLimit?.let { outcome.put("fps_limit", it.coerceAtLeast(0)) }
        userFpsCap?.let { outcome.put("user_fps_cap", it.coerceAtLeast(0)) }
        return outcome
    }

    /** The after-window metrics of a report. */
    fun afterOf(report: JSONObject): Metrics? = Metrics.fromJson(report.optJSONObject("after"))
}
