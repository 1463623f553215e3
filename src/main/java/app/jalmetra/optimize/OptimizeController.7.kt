package app.jalmetra.optimize

import android.content.Context
import com.winlator.container.Container
import timber.log.Timber

object OptimizeController {
    private const val TAG = "Optimize"

    /**
     * Reverts the pending and applied kept rungs that the switch plan names, then puts the
     * target's kept rungs back. The Boolean is false when a revert failed or a reapply was
     * deferred.
     */
    internal suspend fun reconcile(
        context: Context,
        appId: String,
        container: Container,
        store: OptimizeStore,
        state: OptimizeLocalState,
        target: OptimizeProfile?,
        onProgress: (Float, String) -> Unit,
    ): Pair<OptimizeLocalState, Boolean> {
        val plan = SwitchPlan.of(state, target)
        if (plan.isEmpty()) {
            // An empty plan leaves the state untouched and counts as success.
            return state to true
        }
        var ok = true
        var cur = state

        for (profile in plan.revertPending) {
            val ladder = cur.ladder(profile)
            val pending = ladder.pending ?: continue
            // On failure the rung directory and ladder entry stay as they were, and the loop moves
            // on to the next profile.
            if (!OptimizeReverter.revertLevers(context, container, pending.levers)) {
                ok = false
                continue
            }
            store.dropRungDir(profile, pending.rung.rungId)
            // The pending rung's baseline only counts when it carried a revert.
            val baseline = (if (pending.revert != null) pending.baseline else null) ?: ladder.baselineOverride
            cur = cur.withLadder(profile, ladder.copy(pending = null, baselineOverride = baseline))
        }

        for ((profile, rungId) in plan.revertKept) {
            val ladder = cur.ladder(profile)
            // Only applied kept rungs are reverted; an unknown or already unapplied rungId is
            // skipped.
            val kept = ladder.kept.firstOrNull { it.rungId == rungId && it.applied } ?: continue
            if (!OptimizeReverter.revertLevers(context, container, kept.levers)) {
                ok = false
                continue
            }
            store.dropRungDir(profile, rungId)
            cur = cur.withLadder(
                profile,
                ladder.copy(kept = ladder.kept.map { if (it === kept) it.copy(applied = false) else it }),
            )
        }

        // Reapply runs only after every revert succeeded; with no target there is nothing to put
        // back, so the partly reverted state is returned as is.
        if (!ok || target == null) {
            return cur to ok
        }

        for (rungId in plan.reapply) {
            // The ladder is read again each pass because earlier passes replace it in cur.
            val ladder = cur.ladder(target)
            val kept = ladder.kept.firstOrNull { it.rungId == rungId && !it.applied } ?: continue
            val rung = Rung.parse(kept.rung)
            if (rung == null) {
                // A rung that no longer parses is dropped from the kept list without failing the
                // result.
                cur = cur.withLadder(target, ladder.copy(kept = ladder.kept - kept))
                continue
            }
            val outcome = OptimizeApplier.apply(
                context,
                container,
                roots(context, appId, container),
                store.rungDir(target, rungId),
                rung,
                reapply = true,
                onProgress = onProgress,
            )
            when (outcome) {
                is ApplyOutcome.Applied -> {
                    val back = kept.copy(
                        appliedAt = System.currentTimeMillis(),
                        levers = outcome.levers,
                        applied = true,
                    )
                    cur = cur.withLadder(
                        target,
                        ladder.copy(kept = ladder.kept.map { if (it === kept) back else it }),
                    )
                }
                is ApplyOutcome.Failed -> {
                    Timber.tag(TAG).w("Putting ${rung.rungId} back failed: ${outcome.reason}; dropping it")
                    cur = cur.withLadder(target, ladder.copy(kept = ladder.kept - kept))
                }
                is ApplyOutcome.Deferred -> {
                    Timber.tag(TAG).i("Putting ${rung.rungId} back deferred: ${outcome.reason}")
                    // The kept rung stays unapplied; later rungs are still tried.
                    ok = false
                }
                is ApplyOutcome.NoOp -> {
                    Timber.tag(TAG).i(
                        "Putting ${rung.rungId} back wrote nothing: values already at or below target or not in the file",
                    )
                    // Marked applied with no levers, so a later revert has nothing to undo.
                    val back = kept.copy(
                        appliedAt = System.currentTimeMillis(),
                        levers = emptyList(),
                        applied = true,
                    )
                    cur = cur.withLadder(
                        target,
                        ladder.copy(kept = ladder.kept.map { if (it === kept) back else it }),
                    )
                }
            }
        }
        return cur to ok
    }
}
