package app.jalmetra.optimize

/**
 * Ladder-state transitions and the gating predicates around them.
 */
object OptimizeLadders {
    /** True when the rung's engine-file levers are all missing and it has no registry lever. */
    fun allFilesMissing(rung: Rung, missingFiles: Int): Boolean {
        val files = rung.levers.count { it is Lever.EngineFile }
        // A rung with no engine-file levers never counts as all missing, and a missing count above
        // the lever total still counts; any registry lever rules it out.
        return files > 0 && missingFiles >= files && rung.levers.none { it is Lever.Registry }
    }

    /** Picking a resumable ladder puts it back to TRYING with a fresh no-change streak. */
    fun picked(ladder: ProfileLadder): ProfileLadder =
        if (ladder.state in RESUMABLE) ladder.copy(state = LadderState.TRYING, noChangeStreak = 0) else ladder

    /**
     * Acceptance is the baseline's opening salvo: the FIRST card opened mid-session, with at
     * least a minute of gameplay, stands in for the baseline while nothing is pending or kept.
     */
    fun accepted(ladder: ProfileLadder, cardSession: Metrics?): ProfileLadder =
        if (cardSession != null && cardSession.gameplaySec >= 60 &&
            ladder.pending == null && ladder.kept.isEmpty()
        ) {
            ladder.copy(baselineOverride = cardSession)
        } else {
            ladder
        }

    /**
     * The baseline after a kept rung: the judged session when the lever helped, otherwise the
     * pending rung's own basis, falling back to the current one.
     */
    fun baselineAfterKeep(
        result: String,
        pending: PendingRung,
        judged: Metrics,
        current: Metrics?,
    ): Metrics? = if (result == "helped") judged else (pending.baseline ?: current)

    /**
     * The grader's rulings land here: the verdict is recorded in `tried`, helped and
     * not-comparable rungs are kept, anything else stays pending marked with its result. The
     * no-change streak grows on `no_change` and resets on any other verdict.
     */
    fun afterJudged(
        ladder: ProfileLadder,
        pending: PendingRung,
        result: String,
        reason: String?,
        judged: Metrics,
    ): ProfileLadder {
        val rung = pending.rung
        val keep = result == "helped" || result == "not_comparable"
        // The history is capped at the latest 200 verdicts, so the oldest entries drop first.
        var next = ladder.copy(
            tried = (
                ladder.tried + TriedRung(
                    rungId = rung.rungId,
                    version = rung.version,
                    result = result,
                    reason = reason,
                )
            ).takeLast(200),
        )
        // Keeping clears the pending slot; "helped" makes the judged session the new baseline,
        // while "not_comparable" keeps the rung's own basis, or the prior override when that is
        // null.
        next = if (keep) {
            next.copy(
                kept = next.kept + pending.toKept(judged),
                pending = null,
                baselineOverride = baselineAfterKeep(result, pending, judged, ladder.baselineOverride),
            )
        } else {
            // Other verdicts leave the rung in the pending slot, now carrying its result; kept and
            // the baseline are untouched.
            next.copy(pending = pending.copy(revert = result))
        }
        // next still carries the old streak, so after two earlier no_change verdicts this one
        // makes it 3; helped or any other verdict resets it to 0.
        val streak = if (result == "no_change") next.noChangeStreak + 1 else 0
        return next.copy(noChangeStreak = streak)
    }

    /**
     * Undo of the rung still on trial: fate `undo` is recorded and the basis goes back to the
     * one from before the rung. Null means not undoable here.
     */
    fun undoneOnTrial(ladder: ProfileLadder, rungId: String?): ProfileLadder? {
        val p = ladder.pending ?: return null
        // Only a rung with no revert recorded and the same id can be undone this way.
        if (p.revert != null || p.rung.rungId != rungId) return null
        val tried = (
            ladder.tried + TriedRung(p.rung.rungId, p.rung.version, "undo")
        ).takeLast(200)
        return ladder.copy(
            pending = null,
            state = LadderState.TRYING,
            noChangeStreak = 0,
            tried = tried,
            baselineOverride = p.baseline ?: ladder.baselineOverride,
        )
    }

    /**
     * The basis to park when a fresh ladder takes a profile over: the first kept rung's basis
     * from before it was engaged, else the pending rung's, else the current override.
     */
    fun baselineAfterRestore(ladder: ProfileLadder): Metrics? =
        ladder.kept.firstOrNull()?.before ?: ladder.pending?.baseline ?: ladder.baselineOverride

    /**
     * The restart reset as a pure state transform in ONE edit: every other profile goes IDLE,
     * `tried` keeps only crashes, `kept` survives, and the hold and no-rule markers clear.
     */
    fun restarted(
        state: OptimizeLocalState,
        profile: OptimizeProfile,
        nextState: LadderState,
        baseline: Metrics?,
    ): OptimizeLocalState {
        // Adding the pair makes sure the given profile gets an entry even when the map had none.
        val map = (state.profiles + (profile to state.ladder(profile))).mapValues { (p, l) ->
            l.copy(
                state = if (p == profile) nextState else LadderState.IDLE,
                tried = l.tried.filter { it.result == "crash" },
                noChangeStreak = 0,
                baselineOverride = if (p == profile) baseline else null,
            )
        }
        // The hold and no-rule markers clear in the same copy, so callers see the whole reset as
        // one edit.
        return state.copy(profiles = map, noRule = null)
    }

    /**
     * A resume records `continue` as the resume action and puts the active profile's ladder
     * back to TRYING. Without an active profile nothing changes.
     */
    fun resumed(state: OptimizeLocalState): OptimizeLocalState {
        val profile = state.activeProfile ?: return state
        return state.copy(cardAction = "continue")
            .withLadder(profile, state.ladder(profile).copy(state = LadderState.TRYING, noChangeStreak = 0))
    }

    /**
     * Whether the after-trial question would be asked now: only while trying with no rung on
     * trial awaiting undo, and only if the cards agree.
     */
    fun wouldAsk(
        state: OptimizeLocalState,
        ladder: ProfileLadder,
        isMember: Boolean,
        nowMillis: Long,
        accountChangedAt: Long = 0L,
    ): Boolean =
        ladder.state == LadderState.TRYING &&
            (ladder.pending == null || ladder.pending.revert != null) &&
            OptimizeCards.shouldAskAfterTrial(
                ladder, state.entitlement, state.entitlementCheckedAt, isMember, nowMillis, accountChangedAt,
            )

    /**
     * The WAITING band lifecycle: entered while the no-rule hold applies, left (and the hold
     * dropped) once it no longer does.
     */
    fun held(
        state: OptimizeLocalState,
        profile: OptimizeProfile,
        nowMillis: Long,
        rulesVersion: String?,
    ): OptimizeLocalState {
        val l = state.ladder(profile)
        // A missing no-rule marker counts as not waiting.
        val waiting = state.noRule?.holds(nowMillis, rulesVersion) == true
        return when {
            // Waiting starts only under the same pending condition wouldAsk uses, so a rung still
            // on trial is never parked.
            waiting && l.state == LadderState.TRYING && (l.pending == null || l.pending.revert != null) ->
                state.withLadder(profile, l.copy(state = LadderState.WAITING))
            !waiting && l.state == LadderState.WAITING ->
                state.copy(noRule = null)
                    .withLadder(profile, l.copy(state = LadderState.TRYING, noChangeStreak = 0))
            // A stale marker is dropped even when the ladder was not in WAITING.
            !waiting && state.noRule != null -> state.copy(noRule = null)
            else -> state
        }
    }

    /** Whether the ladder holds anything to restore: a pending or a kept rung. */
    fun hasRestorable(ladder: ProfileLadder?): Boolean =
        ladder?.let { it.pending != null || it.kept.isNotEmpty() } == true

    /** Only a paused or finished run can be continued. */
    fun canContinue(status: OptimizeStatus?): Boolean =
        status == OptimizeStatus.Paused || status == OptimizeStatus.Done

    /** The tap matrix in one place: a click is a switch, a resume, or nothing at all. */
    enum class Tap { SWITCH, CONTINUE, NONE }

    /**
     * Switching wins over continuing; tapping the active profile continues only when paused or
     * done.
     */
    fun tap(active: OptimizeProfile, tapped: OptimizeProfile, status: OptimizeStatus?): Tap = when {
        tapped != active -> Tap.SWITCH
        canContinue(status) -> Tap.CONTINUE
        else -> Tap.NONE
    }

    /**
     * TRYING and WAITING are absent, so picking a ladder already running or waiting leaves it as
     * is.
     */
    private val RESUMABLE = setOf(LadderState.IDLE, LadderState.PAUSED, LadderState.DONE)
}
