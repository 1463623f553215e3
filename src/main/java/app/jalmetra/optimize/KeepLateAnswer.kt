package app.jalmetra.optimize

import kotlinx.coroutines.Deferred

/**
 * Waits for an answer that arrived after the caller stopped waiting and stores
 * it as a prefetch for the given profile and key.
 */
private suspend fun keepLateAnswer(
    appId: String,
    store: OptimizeStore,
    call: Deferred<NextRungResult?>,
    profile: OptimizeProfile,
    key: PrefetchKey,
    kept: List<String>,
    cardAction: String,
    prefer: Boolean,
) {
    // Suspends until the request finishes, even though the caller has moved on; a null result is
    // still passed to storePrefetch.
    val result = call.await()
    OptimizeController.storePrefetch(
        appId,
        store,
        result,
        profile,
        key,
        kept,
        cardAction,
        prefer,
        "late answer",
    )
}
