package app.jalmetra.optimize

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import timber.log.Timber

internal object OptimizeController {

    private val mutex = Mutex()
    private val cardRequest = MutableStateFlow<CardRequest?>(null)
    private val revision = MutableStateFlow(0)

    /**
     * Send queued outcome reports. Judgements from the acks are applied to local state, and a
     * changed card is published. Stops at the first item that is not acknowledged, so the
     * reports go out in order.
     */
    suspend fun flush(context: Context, appId: String, store: OptimizeStore, graphicsDriverConfig: String?) {
      try {
        // Snapshot the queue under the lock, then post without holding it, so other callers are
        // not blocked on network calls.
        val queue = mutex.withLock { store.read().outcomeQueue }
        if (queue.isEmpty()) return
        val device = deviceJson(context)
        val acked = mutableSetOf<String>()
        val judged = mutableListOf<Pair<JSONObject, ServerJudgement>>()
        var shownEntitlement: Entitlement? = null

        for (item in queue) {
          // Parsing the string gives a separate object, so adding device and container does not
          // alter the queued item.
          val body = JSONObject(item.toString())
          body.put("device", device)
          if (graphicsDriverConfig != null && !body.has("container")) {
            body.put("container", JSONObject().put("graphics_driver_config", graphicsDriverConfig))
          }
          // A missing ack stops the loop; that item and all later ones stay queued for the next
          // flush, keeping order.
          val ack = OptimizeApi.postOutcome(body) ?: break
          acked.add(item.optString("outcome_id"))
          // The last entitlement seen in this batch wins.
          ack.entitlement?.let { shownEntitlement = it }
          ack.judgement?.let { judged.add(item to it) }
        }
        if (acked.isEmpty()) return

        rememberEntitlement(shownEntitlement)
        var request: CardRequest? = null

        mutex.withLock {
          var state = store.read()
          val priorCard = state.card
          // Undo and did-not-take reports are not applied.
          for ((report, judgement) in judged) {
            val profile = OptimizeProfile.fromWire(optStringOrNull(report, "profile"))
              .takeIf { it != OptimizeProfile.OFF } ?: continue
            val rungId = optStringOrNull(report, "rung_id") ?: continue
            if (report.optString("result") == "undo" ||
              report.optString("result") == "did_not_take") continue
            state = OptimizeServer.applyJudgement(state, profile, rungId, judgement, OptimizeServer.afterOf(report))
            Timber.tag("Optimize").i(
              "Optimize: server judged $rungId ${judgement.result} (${judgement.reason ?: "no reason"}), local ${report.optString("result")}",
            )
          }
          // Filter the freshly read queue rather than the snapshot, so reports queued during
          // posting are kept.
          val remainingQueue = state.outcomeQueue.filterNot { it.optString("outcome_id") in acked }
          store.write(
            state.copy(
              entitlement = shownEntitlement ?: state.entitlement,
              entitlementCheckedAt = if (shownEntitlement != null) System.currentTimeMillis() else state.entitlementCheckedAt,
              outcomeQueue = remainingQueue,
            ),
          )

          // Publish the card if applying the judgements changed it.
          val current = state.card
          if (current != null && current != priorCard) {
            request = CardRequest(appId, current, shownEntitlement ?: shownEntitlement(state))
          }
        }

        // Publish after releasing the lock; a request is built only when the card changed.
        request?.let {
          cardRequest.value = it
          revision.value++
        }
        // A new entitlement always bumps the revision; a pending card request for this game
        // takes it over only if the request is unchanged in the meantime.
        shownEntitlement?.let { entitlement ->
          cardRequest.value?.takeIf { it.appId == appId && it.entitlement != entitlement }?.let {
            // If another writer replaced the request meanwhile, this does nothing and their
            // request stands.
            cardRequest.compareAndSet(it, it.copy(entitlement = entitlement))
          }
          revision.value++
        }
      } catch (e: CancellationException) {
        // Rethrow so coroutine cancellation is not swallowed by the catch below.
        throw e
      } catch (e: Exception) {
        Timber.tag("Optimize").w(e, "Flushing outcome reports failed")
      }
    }

}
