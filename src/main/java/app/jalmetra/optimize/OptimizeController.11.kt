package app.jalmetra.optimize

import android.content.Context
import com.winlator.container.Container
import timber.log.Timber

object OptimizeController {

    enum class ChangeResult {
        DONE,
        GAME_RUNNING,
        NO_CONTAINER,
        FAILED,
    }

    // The lifecycle verbs shared by several flows below. Undo is the stack
    // discipline: a rung comes off only after its levers are reverted, so
    // a failed revert never leaves the ledger claiming we are back to normal.

    /**
     * Switches the app to [target] (null leaves the profile). It reconciles the
     * user's own changes first; when that succeeds it records the pick, opens the
     * hold and, with [doneAtPick], credits the current baseline right away.
     */
    private suspend fun switchTo(
        context: Context,
        appId: String,
        container: Container,
        store: OptimizeStore,
        state: OptimizeLocalState,
        target: OptimizeProfile?,
        cardSession: Metrics? = null,
        doneCard: Boolean = true,
        doneAtPick: Boolean = true,
    ): Pair<OptimizeLocalState, Boolean> {
        val (reconciled, synced) = reconcile(context, appId, container, store, state, target)
        // When reconcile fails, the target is not recorded and no hold is opened.
        if (!synced) return reconciled to false
        // An explicit pick clears "never"; leaving the profile keeps it.
        val refused = target == null && reconciled.never
        // A "first" card is dropped on an explicit pick and kept only when leaving the profile.
        val card = reconciled.card?.takeIf {
            it.kind != "first" || target == null
        }
        var working = reconciled.copy(activeProfile = target, never = refused, card = card)
        if (target != null) {
            val ladder = working.ladder(target)
            val accepted = OptimizeLadders.accepted(OptimizeLadders.picked(ladder), cardSession)
            working = working.withLadder(target, accepted)
            // Picking opens the hold.
            working = OptimizeLadders.held(
                working, target, System.currentTimeMillis(), appRulesVersion(),
            )
            // A stored baseline override wins over a fresh baseline run.
            val baseline = working.ladder(target).baselineOverride ?: baselineRun(container)
            if (doneAtPick) {
                // A null result from doneAtBaseline leaves the state as it was.
                working = doneAtBaseline(
                    appId, working, target, baseline,
                    refreshHz(context), userFpsLimit(container, working.ladder(target)),
                    withCard = doneCard,
                ) ?: working
            }
        }
        return working to true
    }

    /** The user picks a profile. */
    suspend fun setProfile(context: Context, appId: String, profile: OptimizeProfile): ChangeResult =
        change(context, appId, requiresIdle = true, "changing the profile") { container, store, state ->
            switchTo(context, appId, container, store, state, profile)
        }

    /**
     * Undoes the active profile's pending and kept rungs. If every revert succeeds
     * the ladder moves to [nextState]; with [fresh] it starts over. Returns the new
     * state and whether everything came off.
     */
    internal suspend fun restore(
        context: Context,
        appId: String,
        container: Container,
        store: OptimizeStore,
        state: OptimizeLocalState,
        nextState: LadderState,
        fresh: Boolean = false,
    ): Pair<OptimizeLocalState, Boolean> {
        // With no active profile there is nothing to undo, and this counts as success.
        val profile = state.activeProfile ?: return state to true
        var working = state
        var ladder = working.ladder(profile)
        // The baseline to return to once the rungs are off.
        val honest = OptimizeLadders.baselineAfterRestore(ladder)
        var ok = true
        val undone = mutableListOf<String>()

        // The pending rung comes off first.
        ladder.pending?.let { pending ->
            if (OptimizeReverter.revertLevers(context, container, pending.levers)) {
                store.dropRungDir(profile, pending.rung.rungId)
                undone += "${pending.rung.rungId} v${pending.rung.version}"
                // Only a rung without its own revert record gets an undo report.
                if (pending.revert == null) {
                    working = working.queued(
                        undoReport(
                            appId, profile, pending.rung.rungId, pending.rung.version,
                            pending.baseline, pending.levers.size,
                        )
                    )
                }
                // Pending is cleared only after a successful revert. If the revert fails it stays
                // pending, and its directory is kept as well.
                ladder = ladder.copy(pending = null)
            } else ok = false
        }
        // Then the kept rungs, newest first.
        for (rung in ladder.kept.asReversed()) {
            // A rung that was never applied has nothing to revert, so it is only dropped. A failed
            // revert keeps the rung in kept and moves on, so a later restore can retry it.
            if (rung.applied && !OptimizeReverter.revertLevers(context, container, rung.levers)) { ok = false; continue }
            store.dropRungDir(profile, rung.rungId)
            undone += "${rung.rungId} v${rung.version}"
            ladder = ladder.copy(kept = ladder.kept - rung)
            working = working.queued(
                undoReport(
                    appId, profile, rung.rungId, rung.version, rung.baseline, rung.levers.size,
                )
            )
        }

        // The ladder state and baseline change only when every revert succeeded. After any failure
        // the ladder stays where it was, with the leftover rungs still listed.
        if (ok) ladder = ladder.copy(state = nextState, attempts = 0, baselineOverride = honest)
        // The event fires whenever anything came off, even if other reverts failed.
        if (undone.isNotEmpty()) event(appId, "restored", working, profile)
        Timber.tag("Optimize").i(
            "Optimize: restore ${profile.wireId} reverted ${undone.ifEmpty { listOf("nothing") }.joinToString()}" +
                if (ok) "; ladder ${nextState.wireId}${if (fresh) ", starting over" else ""}" else "; some changes failed to come off",
        )
        // Fresh is honoured only when everything came off. Otherwise the partly undone ladder is
        // returned unchanged.
        return if (ok && fresh) {
            OptimizeLadders.restarted(working.withLadder(profile, ladder), profile, nextState, honest) to true
        } else {
            working.withLadder(profile, ladder) to ok
        }
    }

    /** Restores the original settings by undoing the active profile's rungs. */
    suspend fun restoreOriginal(context: Context, appId: String): ChangeResult =
        change(context, appId, requiresIdle = true, "restoring original settings") { container, store, state ->
            restore(
                context,
                appId,
                container,
                store,
                state,
                LadderState.Empty,
            )
        }

    /** Resumes the ladder of the active profile. */
    suspend fun continueLadder(context: Context, appId: String): ChangeResult =
        change(context, appId, requiresIdle = false, "continuing") { _, _, state ->
            val profile = state.activeProfile ?: return@change state to true
            // This only reopens the hold from the current time, so the game need not be idle.
            OptimizeLadders.held(state, profile, System.currentTimeMillis(), appRulesVersion()) to true
        }

}
