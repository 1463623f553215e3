/*
 * Handles the end of a game run: it reads the stored optimize state and judges the rung on trial
 * against its baseline. It then updates the ladder and the card, and writes each change back under
 * the controller's mutex. When no profile is active, it works out whether a first or cap card
 * should be asked instead. Work that must not hold the lock is kept in locals and run after
 * release: the first-offer fetch, publishing the card request, bumping the revision, the tail
 * coroutine and the prefetch. Any failure other than cancellation is logged and yields null.
 */
package app.jalmetra.optimize

import android.content.Context
import app.jalmetra.powercontrol.metrics.SessionPerfSampler
import com.winlator.container.Container
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

/**
 * Runs once the run ends. Applies the trial verdict if one was being judged, and works out what the card should say next.
 * Returns the card field for the run, or null when judging failed.
 */
internal suspend fun OptimizeController.afterExit(container: Container, props: Map<String, Any?>, context: Context?, appId: String): String? = withContext(Dispatchers.IO) {
    // Cancellation is rethrown so the coroutine still cancels; every other exception ends in the
    // null result.
    try {
      val store = OptimizeStore(container.rootDir)
      // Null when optimize_state or its template_id is missing or not a string, so no pending rung
      // can match below.
      val rung = (props["optimize_state"] as? Map<*, *>)?.get("template_id") as? String
      val after = Metrics.fromRun(JSONObject(props))
      val refresh = context?.let { refreshHz(it) }
      val cap = fpsLimit(container)
      // These are filled inside the lock but used after it, keeping slow work outside the critical
      // section.
      var prefetch: (() -> Unit)? = null
      var cardField: String? = null
      var firstFollowUp: OptimizeController.FirstOffer? = null
      // The lock's result is a card request only when the resulting state holds a card; it may be
      // replaced later by a first offer.
      var request: OptimizeController.CardRequest? = mutex.withLock {
        var state = store.read()
        val now = System.currentTimeMillis()
        val active = state.activeProfile
        val cardBefore = state.card
        // Taken from the active ladder before judging, so the verdict uses the cap that was in
        // force during the run.
        val userCap = userFpsLimit(container, active?.let { state.ladder(it) })
        if (active != null) {
          val ladderNow = state.ladder(active)
          val pendingHere = ladderNow.pending
          // Only a session that actually ran on the rung still on trial is judged.
          if (pendingHere != null && pendingHere.revert == null && rung == pendingHere.rung.rungId) {
            // A rung that is itself an FPS cap is measured against the user's own limit, any other
            // rung against the container's limit.
            val fpsTarget = OptimizeTarget.fpsTarget(refresh, if (pendingHere.rung.isFpsCap) userCap else cap)
            // The window comes from the newest-first runs, falling back to the one the baseline
            // saw.
            val judge = OptimizeJudge.judge(
              after, pendingHere.baseline, pendingHere.rung.isFpsCap,
              pendingHere.shortSessions, fpsTarget,
              pendingHere.noWindowStarts,
              OptimizeJudge.windowWithoutStep(runsNewestFirst(container)) ?: pendingHere.baseline?.windowSeen,
            )
            state = when (judge) {
              is OptimizeJudge.Decision.Final -> {
                if (judge.excludedWindows.isNotEmpty()) {
                  Timber.tag("Optimize").i(
                    "Optimize: judging ${pendingHere.rung.rungId} without menu-like windows ${judge.excludedWindows} (${judge.result})",
                  )
                }
                // Metrics picked by the judge are used when it supplies them, otherwise the raw
                // run metrics.
                finish(appId, state, active, ladderNow, pendingHere, judge.result, judge.reason, after, refresh, userCap, cap, judge.judged ?: after, judge.excludedWindows)
              }
              // A frozen game counts as a crash of the rung on trial.
              is OptimizeJudge.Decision.Crash -> {
                if (OptimizeJudge.frozen(after)) {
                  Timber.tag("Optimize").w(
                    "Optimize: the game froze on ${pendingHere.rung.rungId} (${after.framesStoppedSec} s without a frame); treating it as a crash",
                  )
                }
                // A crash is finished with no reason and the unfiltered run metrics.
                finish(appId, state, active, ladderNow, pendingHere, "crash", null, after, refresh, userCap, cap)
              }
              // No result yet: the rung stays on trial and the no-window start is reported.
              is OptimizeJudge.Decision.NoWindow -> {
                Timber.tag("Optimize").i(
                  "Optimize: the game never showed its window with ${pendingHere.rung.rungId} on trial (${judge.starts} in a row); no result yet",
                )
                queued(
                  state.withLadder(active, ladderNow.copy(pending = pendingHere.copy(noWindowStarts = judge.starts))),
                  outcomeBody(appId, active, pendingHere.rung.rungId, pendingHere.rung.version, pendingHere.baseline, after, "not_comparable", pendingHere.levers.size, emptyList(), judgeReason = "no_window"),
                )
              }
              is OptimizeJudge.Decision.Short -> state.withLadder(active, ladderNow.copy(pending = pendingHere.copy(shortSessions = judge.shortSessions, noWindowStarts = 0)))
              OptimizeJudge.Decision.TooShort -> {
                Timber.tag("Optimize").i(
                  "Optimize: ${after.gameplaySec} s of gameplay is too short to judge ${pendingHere.rung.rungId}; it stays on trial",
                )
                // The pending rung is kept unchanged and only a short card records this run.
                state.withLadder(active, ladderNow.copy(pending = pendingHere))
                  .copy(card = OptimizeCard("short", now, gameName(appId), active, rungId = pendingHere.rung.rungId, metrics = after))
              }
            }
            // Written after every decision, including Short, which only updates counters.
            store.write(state)
          }
          // Reread, because finishing a verdict may have cleared the pending rung.
          val current = state.ladder(active)
          // With nothing on trial, and unless a cap is preferred, the ladder may be marked done at
          // its baseline; a null result leaves the state as is.
          if (current.pending == null && !state.capPreferred) {
            // An explicit baseline override wins over the baseline run found in the container.
            val baseline = current.baselineOverride ?: baselineRun(container)
            doneAtBaseline(appId, state, active, baseline, refresh, userCap)?.let { at ->
              state = at
              store.write(state)
            }
          }
          // The user limit is recomputed from the updated ladder, since the verdict may have
          // changed it.
          capCard(appId, state, after, userFpsLimit(container, state.ladder(active)), now, refresh)?.let { s ->
            state = s
            store.write(state)
          }
          val held = OptimizeLadders.held(state, active, now, appRulesVersion())
          // Written only when holding changed the state, avoiding a needless write.
          if (held != state) {
            state = held
            store.write(state)
          }
          // Only a context lets the prefetch be prepared; it runs after the lock.
          if (context != null) prefetch = exitPrefetch(context.applicationContext, appId, container, store, state, active, now)
          // The field reports a new card only when one exists and differs from the card read at
          // the start.
          cardField = OptimizeCards.cardField(state.card != null && state.card != cardBefore, "profile_active")
        } else {
          val rulesVersion = appRulesVersion()
          // A null block means the first card is not blocked.
          val entryBlock = OptimizeCards.firstCardBlock(state, after, now, rulesVersion, cap)
          cardField = OptimizeCards.cardField(entryBlock == null, entryBlock)
          val userHeld = OptimizeCards.userHold(state, after, now, rulesVersion)
          val throttled = OptimizeServer.throttledSession(after)
          // An unblocked first card is always asked; a blocked one only when it may still be asked at exit.
          val triggered = entryBlock == null || (context != null &&
            OptimizeServer.asksAtExit(entryBlock, after.gameplaySec, userHeld,
              state.exitAskedRulesVersion, rulesVersion, throttled))
          if (triggered && entryBlock != null) {
            // The rules version of this exit ask is stored, or "unknown" when there is none.
            state = state.copy(exitAskedRulesVersion = rulesVersion ?: "unknown")
            store.write(state)
          }
          if (triggered) {
            val template = OptimizeCards.SUGGESTED_PROFILE
            // A non-null cap question turns the card into a cap card carrying that FPS value.
            val askedForCap = OptimizeCards.capQuestion(state, after, cap, now, refresh)
            val firstState = OptimizeCard(
              if (askedForCap != null) "cap" else "first",
              now,
              gameName(appId),
              template,
              after.cls,
              metrics = after,
              capFps = askedForCap,
            )
            if (context != null) {
              // The offer is fetched after the lock is released.
              val body = nextRungBody(context.applicationContext, appId, container, state, template, state.ladder(template), after, true, SessionPerfSampler.seriesFor(after.gameplaySec))
              firstFollowUp = OptimizeController.FirstOffer(firstState, body, entryBlock)
            } else {
              // Without a context no offer can be fetched, so the card is stored marked
              // unverified.
              val unverified = firstState.copy(unverified = true)
              state = state.copy(card = unverified)
              store.write(state)
              if (unverified.kind == "cap") cardEvent(appId, "cap_asked", state, unverified)
            }
          }
        }
        state.card?.let { OptimizeController.CardRequest(appId, it, shownEntitlement(state)) }
      }
      firstFollowUp?.let { offer ->
        val (offered, field) = offerFirst(appId, store, offer)
        cardField = field
        if (offered != null) request = offered
      }
      request?.let { cardRequest.value = it }
      // Bumped on every successful pass, even when no card request was published.
      revision.value += 1
      if (context != null) {
        // Launched in the controller scope and not awaited, so the result is returned without
        // waiting for the tail.
        scope.launch { afterExitTail(context, appId, store, container) }
      }
      prefetch?.invoke()
      cardField
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // Null signals that judging failed.
      Timber.tag("Optimize").e(e, "Optimize judging failed"); null
    }
}
