package app.jalmetra.optimize

import app.jalmetra.PrefManager
import com.posthog.PostHog
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Event vocabulary for the optimize event stream.
 *
 * Each event carries:
 * - event: one of the names below
 * - game: { store, name }
 * - profile: profile wire id or null
 * - class: verdict class or null
 * - card_kind: runtime card kind or null
 * - rung_id: hypothesis rung id or null
 * - rules_version
 * - client_ts
 * - device fields ride at the top level of the batch, added by flush()
 */
object OptimizeEvents {

    // Card funnel
    const val CARD_SHOWN = "card_shown"
    const val CARD_ACCEPTED = "card_accepted"
    const val CARD_NOT_NOW = "card_not_now"
    const val CARD_NEVER = "card_never"

    // Applier pipeline events
    const val APPLY_OK = "apply_ok"
    const val APPLY_FAILED = "apply_failed"
    const val SIGNIN_REQUIRED = "signin_required"
    const val CAP_ASKED = "cap_asked"
    const val CAP_ACCEPTED = "cap_accepted"
    const val CAP_DECLINED = "cap_declined"
    const val JUDGED_HELPED = "judged_helped"
    const val JUDGED_NO_CHANGE = "judged_no_change"
    const val JUDGED_WORSE = "judged_worse"
    const val RESTORED = "restored"
    const val EXHAUSTED = "exhausted"
    const val DONE = "done"

    /**
     * A crash counts as worse. Unknown results give null, so no judged event name exists for them.
     */
    fun judged(result: String): String? = when (result) {
        "helped" -> JUDGED_HELPED
        "no_change" -> JUDGED_NO_CHANGE
        "worse", "crash" -> JUDGED_WORSE
        else -> null
    }

    /** Build one event object.  Keys from extra never override the standard fields. */
    fun event(
        name: String,
        game: JSONObject,
        profile: OptimizeProfile?,
        cls: String?,
        cardKind: String?,
        rungId: String?,
        rulesVersion: String?,
        nowMillis: Long,
        unverified: Boolean = false,
        extra: JSONObject? = null
    ): JSONObject = JSONObject().apply {
        put("event", name)
        put("game", game)
        put("profile", profile?.wireId ?: JSONObject.NULL)
        put("class", cls ?: JSONObject.NULL)
        put("card_kind", cardKind ?: JSONObject.NULL)
        put("rung_id", rungId ?: JSONObject.NULL)
        put("rules_version", rulesVersion ?: JSONObject.NULL)
        put("client_ts", Instant.ofEpochMilli(nowMillis).toString())
        if (unverified) put("unverified", true)
        // Standard fields, including unverified, are put first, so has(k) drops any extra key that
        // collides with them.
        extra?.let { e ->
            e.keys()?.forEach { k ->
                if (!has(k)) put(k, e.get(k))
            }
        }
    }

    /** Extra fields for the judged event. */
    fun judgedExtra(
        before: Metrics?,
        after: Metrics,
        gpuWorkScaling: Double? = null
    ): JSONObject = JSONObject().apply {
        before?.workPerFrame()?.let {
            // Rounds to two decimals, for example 1.23456 becomes 123 and then 1.23.
            put("gpu_work_per_frame_before", Math.round(it * 100) / 100.0)
        }
        after.workPerFrame()?.let {
            put("gpu_work_per_frame_after", Math.round(it * 100) / 100.0)
        }
        after.gpuBusyP95?.let { put("gpu_busy_p95", it.toInt()) }
        after.hotThreadP95?.let { put("hot_thread_p95", it.toInt()) }
        after.fpsCeilingReason?.let { put("fps_ceiling_reason", it) }
        after.hotThreadCoreShare?.let { shares ->
            put("hot_thread_core_share", JSONObject().apply {
                // Values are widened to Double so every share is serialized as a JSON number.
                shares.forEach { (k, v) -> put(k, v.toDouble()) }
            })
        }
        after.tessellationPipelines?.let { put("tessellation_pipelines", it) }
        gpuWorkScaling?.let { put("gpu_work_scaling", it) }
    }

    private const val BATCH_DELAY_MS = 3000L
    private const val MAX_QUEUE = 200
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    private val queue = ArrayDeque<JSONObject>()
    private var flushJob: Job? = null

    /** Record one event; batches and POSTs.  device builds the device block. */
    fun record(event: JSONObject, device: () -> JSONObject) {
        // Mirroring happens before queueing and does not depend on whether the POST later
        // succeeds.
        mirror(event)
        synchronized(lock) {
            queue.addLast(event)
            // Bounds memory while posts keep failing by dropping the oldest events first, keeping
            // at most 200.
            while (queue.size > MAX_QUEUE) queue.removeFirst()
            // Only one flush job runs at a time. Events recorded during its 3 s delay go out in
            // the same batch.
            if (flushJob?.isActive != true) {
                flushJob = scope.launch {
                    delay(BATCH_DELAY_MS)
                    // Keep flushing while posts succeed and events remain queued
                    var more = flush(device)
                    // A failed post ends the loop with events still queued. They are retried only
                    // when a later record() starts a new job.
                    while (more && synchronized(lock) { queue.isNotEmpty() }) {
                        more = flush(device)
                    }
                }
            }
        }
    }

    private suspend fun flush(device: () -> JSONObject): Boolean {
        // Snapshot under the lock so the network call runs without holding it.
        val batch: List<JSONObject> = synchronized(lock) { queue.toList() }
        // False ends the caller's loop when nothing is queued.
        if (batch.isEmpty()) return false
        val payload = JSONObject().apply {
            put("schema", 1)
            put("app_version_code", 32)
            put("app_version", "1.4.4-catalog-beta")
            put("device", device())
            put("events", JSONArray().apply { batch.forEach { put(it) } })
        }
        val ok = OptimizeApi.postEvents(payload)
        if (ok) {
            // Removes only the posted events from the front, so events added during the post stay
            // queued. The cap keeps removeFirst from throwing on an empty deque if the queue
            // shrank meanwhile.
            // Events evicted by the overflow bound during the post are skipped by matching the
            // current front against the snapshot.
            synchronized(lock) {
                val first = queue.firstOrNull()
                val start = batch.indexOfFirst { it === first }
                if (start >= 0) {
                    repeat((batch.size - start).coerceAtMost(queue.size)) { queue.removeFirst() }
                }
            }
        }
        return ok
    }

    // Events mirrored onto PostHog.  Everything else stays telemetry-only.
    private val MIRRORED = setOf(
        CARD_SHOWN, CARD_ACCEPTED, JUDGED_HELPED, JUDGED_NO_CHANGE,
        JUDGED_WORSE
    )

    private val MIRRORED_EXTRA = listOf(
        "gpu_work_per_frame_before", "gpu_work_per_frame_after", "gpu_busy_p95",
        "hot_thread_p95", "fps_ceiling_reason", "tessellation_pipelines",
        "gpu_work_scaling"
    )

    /**
     * Mirror a funnel event to PostHog as optimize_<event>.  Gated on the
     * usage analytics opt-in; PostHog failure is caught and logged.
     */
    private fun mirror(event: JSONObject) {
        val name = event.optString("event")
        if (name !in MIRRORED) return
        try {
            // The opt-in is read per event, so toggling it affects mirroring right away. Batched
            // telemetry is not gated here.
            if (!PrefManager.usageAnalyticsEnabled) return
            val game = event.optJSONObject("game")
            PostHog.capture(
                event = "optimize_$name",
                properties = buildMap {
                    game?.optStringOrNull("store")?.let { put("game_store", it) }
                    game?.optStringOrNull("name")?.let { put("game_name", it) }
                    event.optStringOrNull("profile")?.let { put("profile", it) }
                    event.optStringOrNull("class")?.let { put("verdict_class", it) }
                    event.optStringOrNull("card_kind")?.let { put("card_kind", it) }
                    event.optStringOrNull("rung_id")?.let { put("rung_id", it) }
                    event.optStringOrNull("rules_version")?.let { put("rules_version", it) }
                    if (event.optBoolean("unverified", false)) put("unverified", true)
                    for (k in MIRRORED_EXTRA) {
                        val v = event.opt(k)
                        // Skips JSON null so absent metrics are left out rather than sent as null.
                        if (v != null && v != JSONObject.NULL) put(k, v)
                    }
                }
            )
        } catch (e: Exception) {
            Timber.tag("Optimize").w(e, "Mirroring $name to PostHog failed")
        }
    }

}
