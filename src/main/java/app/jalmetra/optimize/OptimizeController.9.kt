package app.jalmetra.optimize

import android.content.Context
import com.winlator.container.Container
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import timber.log.Timber

object OptimizeController {
    // Guards reading and writing the local state.
    private val mutex = Mutex()

    /**
     * Handles, in the background, a next-rung answer that arrived after the exit had moved on.
     */
    internal fun keepLateAnswer(
        appId: String,
        store: OptimizeStore,
        call: Deferred<NextRungResult>,
        profile: OptimizeProfile,
        key: PrefetchKey,
        kept: List<String>,
        cardAction: String,
        prefer: Boolean,
    ) {
        track(store, "keeping a late next-rung answer") {
            // An answer that is not Answered claims the key without a card, and no card is built.
            if (call.await() !is NextRungResult.Answered) {
                Timber.tag("Optimize").w("a late next-rung answer never came")
                store.claim(key, card = false, at = System.currentTimeMillis())
                return@track
            }
            // Only Keep keys can yield a card. Every other key, or a null card, falls to the
            // cardless claim.
            val card = (key as? PrefetchKey.Keep)?.let { keepCard(profile.gameName, it.sample, kept) }
            when {
                card != null -> mutex.withLock {
                    // Checked under the lock so the claim check, the write and the offer cannot
                    // interleave with another holder of the lock. An already claimed key writes
                    // and offers nothing.
                    if (store.alreadyClaimed(key, System.currentTimeMillis())) return@withLock
                    val prior = store.read()
                    // An existing stub is kept. One is built from the profile only when none is
                    // stored.
                    val state = prior.copy(stub = prior.stub ?: PostSessionStub.of(profile))
                    writeGuardingShowing(appId, store, OptimizeCards.withShown(state, card))
                    maybeOfferFirst(appId, card, cardAction, prefer)
                }

                else -> store.claim(key, card = false, at = System.currentTimeMillis())
            }
        }
    }

    /**
     * The card field for the run that just ended, read before the run is judged; null when the
     * state cannot be read.
     */
    fun cardBeforeJudging(container: Container, props: Map<String, Any?>): String? = try {
        val rootDir = container.rootDir
        val state = OptimizeStore(rootDir).read()
        OptimizeCards.cardBeforeJudging(state, Metrics.fromRun(JSONObject(props)), System.currentTimeMillis())
    } catch (e: Exception) {
        Timber.tag("Optimize").w(e, "Reading the card state at exit failed")
        null
    }

    /**
     * How many windows were left out when the run of the pending rung is compared with its
     * baseline; null when no such rung is being judged in this run.
     */
    private fun windowsExcluded(
        context: Context?,
        container: Container,
        props: Map<String, Any?>,
    ): Int? {
        val rootDir = container.rootDir
        val state = OptimizeStore(rootDir).read()
        // A pending rung that already has a revert is not judged.
        val pending = state.active?.pending?.takeIf { it.revert == null }
            ?: return null
        val judged = props["optimize_state"].let { it as? Map<*, *> }
            ?.get("template_id") as? String
        // The run is judged only when its template_id matches the pending rung. A missing map or a
        // non-string id never matches.
        if (judged != pending.rung.rungId) return null
        val baseline = pending.baseline ?: return null
        val cap = if (pending.rung.isFpsCap) {
            // The non-null assertion holds because pending was read from state.active above.
            userFpsLimit(container, state.active!!)
        } else {
            fpsLimit(container)
        }
        val pair = OptimizeJudge.comparableWindows(
            baseline, Metrics.fromRun(JSONObject(props)),
            OptimizeTarget.fpsTarget(context?.let { refreshHz(it) }, cap)
        )
        return pair?.excluded?.size
    }

    /**
     * The properties for the session-end event: the card field plus the number of windows
     * excluded from judging.
     */
    fun exitProperties(
        context: Context?,
        container: Container,
        props: Map<String, Any?>,
    ): Map<String, Any?> {
        val withCard = OptimizeCards.withCard(props, cardBeforeJudging(container, props))
        // A failed count leaves the card field intact and sends a null count.
        val excluded = try {
            windowsExcluded(context, container, props)
        } catch (e: Exception) {
            Timber.tag("Optimize").w(e, "Counting excluded windows at exit failed")
            null
        }
        return OptimizeCards.withVerdictField(withCard, "windows_excluded", excluded)
    }

    /**
     * The session-end work, run off the main thread. Returns the card field as
     * [cardBeforeJudging] computes it.
     */
    suspend fun afterExit(
        context: Context?,
        appId: String,
        container: Container,
        props: Map<String, Any?>
    ): String? = withContext(Dispatchers.IO) {
        val rootDir = container.rootDir
        val store = OptimizeStore(rootDir)
        val now = System.currentTimeMillis()
        // Only once per launch.
        if (refreshedThisLaunch.compareAndSet(false, true)) {
            track(store, "the time-mark refresh") { refreshMarks(context, appId, store, rootDir, now) }
            track(store, "the small-VRAM offer") { offerSmallVram(context, appId, container, store) }
        }
        // A lifecycle that cannot be loaded means no first offers are made on this exit.
        val life = rootDir.runCatching {
            SessionLifecycle.load(this, store.read().session?.sessionId)
        }.getOrNull()
        if (life != null) {
            for (runPath in life.runs) {
                val cursor = life.cursor(runPath)
                if (cursor != null && cursor.state.status == "test") {
                    val entry = life.entryFor(runPath) ?: continue
                    // A failing offer is logged and the remaining runs are still offered.
                    rootDir.runCatching {
                        offerFirst(
                            appId,
                            store,
                            OptimizeController.FirstOffer(
                                card = OptimizeCard(
                                    gameName = entry.gameName,
                                    kind = "first",
                                    steps = entry.path.map { it.unit },
                                    packet = entry.pointOfView,
                                    metrics = entry.metrics,
                                    sessionId = entry.sessionId
                                ),
                                body = entry.exchange(System.currentTimeMillis()),
                            )
                        )
                    }.onFailure { Timber.tag("Optimize").w(it, "an exit-card first offer failed") }
                }
            }
        }
        // Read again after the offers, so the returned field reflects any state they wrote.
        cardBeforeJudging(container, props)
    }

    /**
     * What the first offer is built from: the card to show, the request body, and the block the
     * client has already decided on, if any.
     */
    internal class FirstOffer(
        val card: OptimizeCard,
        val body: JSONObject,
        /** The block already decided on the client side, if any. */
        val localBlock: String? = null,
    )

    /**
     * Asks the server for the first offer and decides which card, if any, is shown. Returns the
     * card request (null when no card is shown) and the card field.
     */
    internal suspend fun offerFirst(appId: String, store: OptimizeStore, offer: FirstOffer): Pair<CardRequest?, String> {
        /**
         * A timeout after 8000 ms or a non-Answered result both count as no response.
         */
        val response = withTimeoutOrNull(8000L) { NextRungClient.offerFirstResult(offer.body) }
            ?.let { (it as? NextRungResult.Answered)?.response }
        /**
         * Remembered before the lock, even when a hold later suppresses the card.
         */
        response?.let { rememberEntitlement(it.entitlement); rememberRulesVersion(it.effectiveRulesVersion) }
        val choice = OptimizeCards.offerOf(response)
        val server = response?.verdictServer
        Timber.tag("Optimize").i("Optimize: first offer ${choice.name.lowercase()} (${response?.status ?: "no answer"}), server verdict ${server?.cls ?: "none"} from ${server?.source ?: "none"} show ${server?.showCard}")
        return mutex.withLock {
            val prior = store.read()
            var state = prior
            val now = System.currentTimeMillis()
            response?.let {
                // A null server entitlement keeps the stored one, and the check time moves only
                // when one arrives.
                state = state.copy(
                    entitlement = it.entitlement ?: state.entitlement,
                    entitlementCheckedAt = if (it.entitlement != null)
                        now else state.entitlementCheckedAt,
                    lastRulesVersion = it.effectiveRulesVersion ?: state.lastRulesVersion,
                )
            }
            // A user hold overrides the server decision. State changed by the response is still
            // saved.
            val hold = OptimizeCards.userHold(state, offer.card.metrics, now, appRulesVersion())
            if (hold != null) {
                if (state != prior) store.write(state)
                return@withLock null to OptimizeCards.cardField(false, hold)
            }
            val capFps = OptimizeCards.capFps(response?.rung?.raw)
            val decision = OptimizeServer.firstDecision(offer.localBlock, offer.card, server, capFps)
            // Only "first" cards take the expected steady fps.
            var card = decision.card?.let { c ->
                if (c.kind == "first") c.copy(steadyFps = response?.expected?.steadyFps) else c
            }
            if (card == null) {
                if (state != prior) store.write(state)
                return@withLock null to OptimizeCards.cardField(false, decision.block)
            }
            when (choice) {
                OptimizeCards.Offer.CARD -> {}
                OptimizeCards.Offer.UNVERIFIED -> card = card.copy(unverified = true)
                // Strictly before the snooze end: snoozed until 1000 means now 999 suppresses the
                // card and now 1000 shows it.
                OptimizeCards.Offer.CAP -> if (now < state.capSnoozedUntil) {
                    card = null // cap cards are snoozed
                } else if (card.kind != "cap" && capFps != null) {
                    // A cap card has to carry the fps it caps to.
                    card = card.copy(kind = "cap", fps = capFps)
                }
                OptimizeCards.Offer.HOLD -> card = null
            }
            // Null when shown. Otherwise, "no_rule" for HOLD. The only other way the card is null
            // here is the cap snooze.
            val reason = when {
                card != null -> null
                choice == OptimizeCards.Offer.HOLD -> "no_rule"
                else -> "cap_snoozed"
            }
            // A shown card replaces the offered card and clears any hold; a HOLD answer is
            // remembered as a no-rule hold.
            state = card?.let { state.copy(offered = it, cardOutcome = null, noRuleHold = null) }
                ?: if (choice == OptimizeCards.Offer.HOLD && response != null)
                    // A HOLD without a response leaves the stored hold unchanged.
                    state.copy(noRuleHold = NoRuleHold.of(response, now))
                else state
            if (state != prior) store.write(state)
            // The event is sent after the write, with the state just stored.
            if (card?.kind == "cap") {
                cardEvent(appId, "cap_asked", state, card)
            }
            (card?.let { CardRequest(appId, it, shownEntitlement(state)) }) to OptimizeCards.cardField(card != null, reason)
        }
    }

}
