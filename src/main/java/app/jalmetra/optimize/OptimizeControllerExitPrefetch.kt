package app.jalmetra.optimize

import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import timber.log.Timber

/** Waits up to 20 s for the exit prefetch's next-rung answer and stores it. */
private suspend fun exitPrefetchStore(
    appId: String,
    store: OptimizeStore,
    profile: OptimizeProfile,
    key: PrefetchKey,
    kept: List<String>,
    cardAction: String,
    prefer: Boolean,
    body: JSONObject,
) {
    // withTimeoutOrNull yields null once 20 s pass.
    val answer = withTimeoutOrNull(20_000L) { awaitNextRung(body) }
    // On timeout nothing is stored, so earlier stored state is left as it was.
    if (answer == null) {
        Timber.tag("Optimize").i("No next-rung answer within 20 s of exit; the next launch asks again")
        return
    }
    OptimizeController.storePrefetch(appId, store, answer, profile, key, kept, cardAction, prefer, "exit")
}
