package app.jalmetra.optimize

import app.jalmetra.billing.Membership
import app.jalmetra.utils.ContainerUtils
import com.winlator.container.Container
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap

object OptimizeController {
    private val mutex = Mutex()
    /**
     * With a SupervisorJob, one failing job does not cancel the scope or the other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Running background jobs, keyed by the directory of the store they work on.
    private val inflight = ConcurrentHashMap<String, Job>()

    private val cardRequest = MutableStateFlow<CardRequest?>(null)

    /** Rung identity of a container: executable, DX wrapper and the sent FPS limit. */
    internal fun prefetchKey(container: Container): PrefetchKey {
        val data = ContainerUtils.toContainerData(container)
        return PrefetchKey(data.executablePath, data.dxwrapper, fpsLimit(container))
    }

    /**
     * Whether the ladder would ask the server for another rung now.
     */
    internal fun wouldAsk(state: OptimizeLocalState, ladder: ProfileLadder, nowMillis: Long): Boolean =
        OptimizeLadders.wouldAsk(state, ladder, Membership.isMember(), nowMillis, accountChangedAt)

    /**
     * Marks the profile's ladder done when [baseline], what this machine
     * measured for the game, already meets the target; null otherwise.
     */
    private fun doneAtBaseline(
        appId: String,
        state: OptimizeLocalState,
        profile: OptimizeProfile,
        baseline: Metrics?,
        refreshHz: Double?,
        fpsCap: Int,
        withCard: Boolean = true,
    ): OptimizeLocalState? {
        val ladder = state.ladder(profile)
        // Returns null and leaves the state untouched when the baseline does not meet the target.
        if (!OptimizeTarget.metAtBaseline(profile, ladder, baseline, refreshHz, fpsCap, state.cardAction)) {
            return null
        }
        val reason = "target already met at the baseline (${baseline?.steadyFps} fps)"
        Timber.tag("Optimize").i("Optimize: ${profile.wireId} $reason; not asking")
        var done = state.withLadder(
            profile,
            ladder.copy(state = LadderState.DONE),
        )
        if (withCard) {
            done = done.copy(card = OptimizeCard(
                kind = "done",
                createdAtMillis = System.currentTimeMillis(),
                gameName = gameName(appId),
                profile = profile,
                baseline = baseline,
            ))
        }
        event(appId, "done", done, profile, baseline?.cls, if (withCard) "done" else null)
        return done
    }

    private val NOTHING_STATUSES = setOf("no_rule", "not_settings", "exhausted")

    private fun track(store: OptimizeStore, what: String, block: suspend () -> Unit) {
        val dir = store.dir.absolutePath
        // Started lazily so the map entry and the completion handler are in place before the block
        // can run and finish.
        val job = scope.launch(start = CoroutineStart.LAZY) { block() }
        inflight[dir] = job
        // Removes the entry only if it still maps to this job, so a newer job for the same
        // directory keeps its entry.
        job.invokeOnCompletion { inflight.remove(dir, job) }
        job.start()
    }

    /**
     * Applies the server's answer to a next-rung request: stores the
     * prefetched rung, a no-rule hold, or moves the card on.
     */
    internal suspend fun storePrefetch(
        appId: String,
        store: OptimizeStore,
        result: NextRungResult,
        profile: OptimizeProfile,
        key: PrefetchKey,
        kept: List<String>,
        sentCardAction: String?,
        sentPrefer: Boolean,
        source: String,
    ) {
        // Only an answered request changes anything; any other result returns before the store is
        // read or written.
        val response = (result as? NextRungResult.Answered)?.response ?: return
        rememberEntitlement(response.entitlement)
        rememberRulesVersion(response.effectiveRulesVersion)
        // The mutex makes the read, change and write of the store one step, so two answers for the
        // same store cannot overwrite each other's changes.
        mutex.withLock {
            val now = System.currentTimeMillis()
            val state = store.read()

            var cardAction = state.cardAction
            // The card action is cleared only if it is still the one sent with this request; an
            // action chosen while the request was out stays for the next one.
            if (cardAction == sentCardAction) cardAction = null
            // A null entitlement or rules version in the answer keeps the stored value instead of
            // erasing it.
            val entitlement = response.entitlement ?: state.entitlement
            val rulesVersion = response.effectiveRulesVersion ?: state.lastRulesVersion
            var next = state.copy(
                cardAction = cardAction,
                entitlement = entitlement,
                lastAnswerAtMillis = now,
                lastRulesVersion = rulesVersion,
            )

            // A preferred cap that was not sent keeps the rung from being stored.
            val cappedWaitingForALaunch = next.capPreferred && !sentPrefer
            // Once a request has carried the preferred cap, the flag is cleared so it is not sent
            // again.
            if (sentPrefer) next = next.copy(capPreferred = false)

            val ladder = next.ladder(profile)
            val rung = response.takeIf { it.status == "rung" }?.rung
            val prefetched = rung?.let {
                PrefetchedRung(it, now, profile, key, kept, response.effectiveRulesVersion, sentPrefer)
            }
            when {
                // The rung is kept only while this profile is still active, the ladder would still
                // ask and the rung fits the current key and rules; otherwise the next branch logs
                // it as dropped.
                prefetched != null && !cappedWaitingForALaunch &&
                    next.activeProfile == profile &&
                    wouldAsk(next, ladder, now) &&
                    prefetched.isUsable(now, profile, key, ladder, next.lastRulesVersion) -> {
                    next = next.copy(nextRung = prefetched)
                    Timber.tag("Optimize").i("stored next rung ${prefetched.rung.rungId} v${prefetched.rung.version} for the next launch ($source)")
                }
                rung != null -> Timber.tag("Optimize").i("Dropping next rung ${rung.rungId} ($source): the game no longer waits for it")
                response.hasNothing && next.activeProfile == profile && wouldAsk(next, ladder, now) -> {
                    // Nothing to try: hold off asking until the hold runs out
                    // or the rules change.
                    val hold = NoRuleHold.of(response, now)
                    Timber.tag("Optimize").i("Optimize: nothing to try (${hold.status}, $source); not asking again before ${hold.untilMillis} or new rules")
                    next = next.copy(hold = hold)
                        .withLadder(
                            profile,
                            ladder.copy(
                                state = LadderState.WAITING,
                                lastStatus = hold.status,
                            ),
                        )
                    // Show the no-rule card unless the ladder already reported
                    // nothing to do or another card is showing.
                    if (ladder.lastStatus !in NOTHING_STATUSES && next.card == null) {
                        next = next.copy(card = OptimizeCard("no_rule", now, gameName(appId), profile))
                    }
                }
            }

            // Move a card for this profile on to what the new answer says.
            var waiting: OptimizeCard? = null
            var updated: OptimizeCard? = null
            next.card?.let { card ->
                if (card.profile == profile) {
                    OptimizeCards.afterNextAnswer(card, response.status)?.let { newer ->
                        next = next.copy(card = newer)
                        Timber.tag("Optimize").i("Optimize: ${card.kind} card now ${newer.kind}${if (newer.nothingNext) " with nothing next" else ""} (${response.status}, $source)")
                        waiting = card
                        updated = newer
                    }
                }
            }
            store.write(next)
            // Copied into a val because a var assigned inside a lambda cannot be smart-cast to
            // non-null.
            val newer = updated
            if (waiting != null && newer != null) {
                // The pending request is moved on only if it still shows the card that this answer
                // replaced.
                cardRequest.value?.let { req ->
                    if (req.appId == appId && req.card == waiting) cardRequest.value = req.copy(card = newer)
                }
            }
        }
    }

}
