package app.jalmetra.optimize

import android.content.Context
import app.jalmetra.powercontrol.metrics.SessionPerfSampler
import com.winlator.container.Container
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import timber.log.Timber

object OptimizeController {

    // Builds the next rung's request at session exit, but only when a card would be asked and no
    // usable prefetched rung exists. Returns a fire-and-forget action, or null when there is
    // nothing to prefetch.
    fun exitPrefetch(
        context: Context,
        appId: String,
        container: Container,
        store: OptimizeStore,
        state: OptimizeLocalState,
        profile: OptimizeProfile,
        nowMillis: Long,
    ): (() -> Unit)? {
        val ladder = state.ladder(profile)
        if (!wouldAsk(state, ladder, nowMillis)) return null
        val key = prefetchKey(container)
        val pool = state.prefetched
        // A prefetched rung is reused only if it still matches the profile, the container key, the
        // ladder and the last rules version.
        if (pool != null && pool.isUsable(nowMillis, profile, key, ladder, state.lastRulesVersion)) return null
        // Baseline: a pending rung with a revert keeps its own baseline, else the ladder's
        // override, else this session's run.
        val baseline = ladder.pending?.takeIf { it.revert != null }?.baseline
            ?: ladder.baselineOverride ?: baselineRun(container)
        val body = nextRungBody(
            context, appId, container, state, profile, ladder, baseline,
            seen = SessionPerfSampler.seriesFor(baseline?.gameplaySec),
        )
        // These are read now, so the deferred action works from the state as it was at exit.
        val keptIds = PrefetchedRung.keptIds(ladder)
        val action = state.cardAction
        val preferred = state.capPreferred
        return {
            track(store, "asking for the next rung at exit") {
                exitPrefetchAsk(appId, store, profile, key, keptIds, action, preferred, body)
            }
            // Ends the lambda with Unit so it fits `() -> Unit` whatever `track` returns.
            Unit
        }
    }

    // Close out a judged rung: queue the outcome report, advance the ladder and set the card.
    // The card shows the `judged` metrics against the pending rung's baseline.
    fun finish(
        appId: String,
        state: OptimizeLocalState,
        profile: OptimizeProfile,
        ladder: ProfileLadder,
        pending: PendingRung,
        judgedResult: String,
        judgeReason: String,
        after: Metrics,
        refreshHz: Double?,
        fpsCap: Int,
        sessionFpsLimit: Int,
        judged: Metrics = after,
        excludedWindows: List<Int> = emptyList(),
    ): OptimizeLocalState {
        val rung = pending.rung
        val now = System.currentTimeMillis()
        val verdict = OptimizeTarget.settle(
            profile, judgedResult, judgeReason, judged, refreshHz, fpsCap, rung.isFpsCap,
        )
        val result = verdict.result
        // GPU work scaling of the pass; a crash carries none.
        val scaling = if (result == "crash") null else OptimizeJudge.gpuWorkScaling(rung, pending.levers, pending.baseline, judged)
        val report = outcomeBody(
            appId, profile, rung.rungId, rung.version,
            pending.baseline, after, result, pending.levers.size,
            emptyList(), crashMetrics = if (result == "crash") after else null,
            // Which declared edits applied and which were skipped.
            appliedOps = pending.appliedOps,
            skippedOps = pending.skippedOps,
            judgeMaterial = verdict.reason,
            excludedWindows = excludedWindows,
            gpuWorkScaling = scaling,
            fpsLimitBefore = sessionFpsLimit,
            fpsLimitAfter = fpsCap,
        )
        var newLadder = OptimizeLadders.afterJudged(
            ladder, pending, result, verdict.reason, judged,
        )
        val name = gameName(appId)
        val capFps = OptimizeCards.capFps(rung.raw)
        val metricsBefore = pending.baseline
        val fpsGain = OptimizeCards.fpsGainPct(metricsBefore, judged)
        val stutterDrop = OptimizeCards.stutterDropPct(metricsBefore, judged)
        // Order matters here: a finished ladder shows a `done` card even when the pass also
        // helped, so the `done` branch must stay first.
        val card: OptimizeCard? = when {
            // The ladder is done: it stops here.
            verdict.done -> {
                newLadder = newLadder.copy(state = LadderState.DONE)
                OptimizeCard(
                    "done", now, name, profile, ladderRung = rung.rungId,
                    fpsGainPct = fpsGain,
                    stutterDropPct = stutterDrop, metrics = judged, currentFpsCap = capFps,
                    baseline = metricsBefore,
                )
            }
            result == "helped" -> OptimizeCard(
                "helped", now, name, profile,
                ladderRung = rung.rungId,
                outcome = OptimizeCards.helpedOutcome(rung.outcome, profile, fpsGain, stutterDrop),
                fpsGainPct = fpsGain, stutterDropPct = stutterDrop, metrics = judged,
                currentFpsCap = capFps, baseline = metricsBefore,
            )
            result == "no_change" -> {
                // The streak is read after `afterJudged` has counted this pass, so two no-change
                // passes in a row pause the ladder.
                if (newLadder.noChangeStreak >= 2) {
                    newLadder = newLadder.copy(state = LadderState.PAUSED)
                }
                OptimizeCard(
                    "no_change", now, name, profile,
                    ladderRung = rung.rungId, metrics = judged, baseline = metricsBefore,
                    currentFpsCap = capFps,
                )
            }
            // A crash is shown as a `worse` card, marked by its `crash` outcome.
            result == "crash" -> OptimizeCard(
                "worse", now, name, profile,
                ladderRung = rung.rungId, outcome = "crash",
                metrics = judged, currentFpsCap = capFps, baseline = metricsBefore,
            )
            result == "worse" -> OptimizeCard(
                "worse", now, name, profile,
                ladderRung = rung.rungId, metrics = judged,
                currentFpsCap = capFps, baseline = metricsBefore,
            )
            else -> null
        }
        var newState = queued(state, report).withLadder(profile, newLadder)
        // Keep the pass's GPU work scaling when there is one.
        if (scaling != null) newState = newState.copy(pendingGpuScaling = scaling)
        // Report the judged event, and the done event when the ladder finished.
        OptimizeEvents.judged(result)?.let {
            event(
                appId, it, newState, profile,
                cls = judged.cls ?: metricsBefore?.cls, kind = card?.kind, rung = rung.rungId,
                extra = OptimizeEvents.judgedExtra(metricsBefore, judged, scaling),
            )
        }
        if (verdict.done) {
            event(
                appId, "done", newState, profile,
                cls = judged.cls ?: metricsBefore?.cls, kind = "done",
                rung = rung.rungId,
            )
        }
        // With no new card, the state's existing card stays as it was.
        return if (card != null) newState.copy(card = card) else newState
    }

    // Asks to hold a frame cap once heat is the limit: only after a confident read with at least
    // 300 s of gameplay, with no cap or entitlement card waiting, and once the ladder has settled
    // or another card is already up.
    fun capCard(
        appId: String,
        state: OptimizeLocalState,
        after: Metrics,
        fpsCap: Int,
        nowMillis: Long,
        refreshHz: Double?,
    ): OptimizeLocalState? {
        val ladder = state.activeProfile ?: return null
        if (after.confident != true) return null
        // Requires at least 300 s (5 minutes) of gameplay.
        if (after.gameplaySec < 300) return null
        // A cap or entitlement card is already waiting.
        if (state.card?.kind == "cap" || state.card?.kind == "entitlement") return null
        // Settled means either some card is already up or the ladder is EXHAUSTED, DONE or
        // WAITING.
        val settled = state.card != null || state.ladder(ladder).state in
            setOf(LadderState.EXHAUSTED, LadderState.DONE, LadderState.WAITING)
        if (!settled) return null
        val proposed = OptimizeCards.capQuestion(state, after, fpsCap, nowMillis, refreshHz)
            ?: return null
        Timber.tag("Optimize").i("Optimize: heat is the limit, asking to hold ${ladder.wireId} at $proposed fps")
        val card = OptimizeCard(
            kind = "cap",
            createdAt = nowMillis,
            gameName = gameName(appId),
            profile = ladder,
            cls = after.cls,
            metrics = after,
            currentFpsCap = proposed,
        )
        val newState = state.copy(card = card)
        cardEvent(appId, "cap_asked", newState, card)
        return newState
    }

    // Confirm the proposed cap: switch to the card's profile when none is active, then set that
    // profile's ladder to TRYING. A waiting card stays unless it is a `done` card. Returns the new
    // state and whether the switch went through.
    suspend fun holdCap(
        context: Context,
        appId: String,
        container: Container,
        store: OptimizeStore,
        state: OptimizeLocalState,
        card: OptimizeCard,
    ): Pair<OptimizeLocalState, Boolean> {
        // Dropping the prefetched rung and its rules version stops the next exit prefetch from
        // reusing a rung asked for before this change.
        val base = state.copy(cardAction = null, prefetched = null, lastRulesVersion = null, capAsked = true)
        val (switched, ok) = if (base.activeProfile == null) {
            // A card without a profile falls back to BALANCED.
            val desired = card.profile ?: OptimizeProfile.BALANCED
            switchTo(context, appId, container, store, base, desired, card.metrics)
        } else {
            base to true
        }
        // If the switch left no active profile, the state is returned as is with the switch's
        // result.
        val profile = switched.activeProfile ?: return switched to ok
        val ladder = switched.ladder(profile)
        // Resetting the streak means the two-in-a-row pause count starts fresh from TRYING.
        val status = ladder.copy(state = LadderState.TRYING, noChangeStreak = 0)
        val kept = switched.card?.takeIf { it.kind != "done" }
        return switched.withLadder(profile, status).copy(card = kept) to ok
    }

    // Reads the game's optimize state off the main thread; null when there is none.
    suspend fun readState(context: Context, appId: String): OptimizeLocalState? = withContext(Dispatchers.IO) {
        val instance = ContainerService.getInstance(context)
        val container = instance?.manager?.getContainerForApp(appId) ?: return@withContext null
        // A container without a build id is treated as having no optimize state.
        if (container.getExtra(BuildContextProbe.BUILD_ID_KEY).isBlank()) return@withContext null
        OptimizeStore.state(container, appId, System.currentTimeMillis())
    }

    // The pending card and its entitlement, read off the main thread.
    suspend fun suggestion(context: Context, appId: String): Suggestion =
        withContext(Dispatchers.IO) {
            val instance = ContainerService.getInstance(context)
            val container = instance?.manager?.getContainerForApp(appId)
                ?: return@withContext Suggestion(null, null)
            // Without a build id there is neither a card nor an entitlement.
            if (container.getExtra(BuildContextProbe.BUILD_ID_KEY).isBlank()) {
                return@withContext Suggestion(null, null)
            }
            val state = OptimizeStore.state(container, appId, System.currentTimeMillis())
            Suggestion(state.card, shownEntitlement(state))
        }

    private val cardRequest = MutableStateFlow<CardRequest?>(null)

    // Raises the stored card for the game, unless a request for that game is already up.
    suspend fun surfaceCard(context: Context, appId: String) {
        // Only one request per game is raised at a time. A request for another game is replaced.
        if (cardRequest.value?.appId == appId) return
        val state = readState(context, appId) ?: return
        val card = state.card ?: return
        cardRequest.value = CardRequest(appId, card, shownEntitlement(state))
    }

    // Outcome of a user-initiated container change.
    enum class ChangeResult { DONE, GAME_RUNNING, NO_CONTAINER, FAILED }

    /**
     * Runs a change on the IO dispatcher and persists it only when `block` reports success.
     */
    private suspend fun change(
        context: Context,
        appId: String,
        touchesFiles: Boolean,
        what: String,
        block: suspend (Container, OptimizeStore, OptimizeLocalState) -> Pair<OptimizeLocalState, Boolean>,
    ): ChangeResult = withContext(Dispatchers.IO) {
        // Only changes that touch files are refused while the game runs. This check comes before
        // anything is read.
        if (touchesFiles && isGameRunning) return@withContext ChangeResult.GAME_RUNNING
        val store = OptimizeStore.read(context)
        val instance = ContainerService.getInstance(context)
        val container = instance?.manager?.getContainerForApp(appId)
            ?: return@withContext ChangeResult.NO_CONTAINER
        val state = OptimizeStore.state(container, appId, System.currentTimeMillis())
        val (newState, done) = block(container, store, state)
        // On failure nothing is saved, so the container and the stored state stay as they were.
        if (!done) return@withContext ChangeResult.FAILED
        // Container data is saved first, then the optimize state is written.
        container.saveData()
        OptimizeStore.writeState(container, appId, newState)
        ChangeResult.DONE
    }

}
