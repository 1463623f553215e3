package app.jalmetra.shadercache

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.withTimeoutOrNull

// Returns the work's result if it finished, otherwise null (cancelling it first when asked to).
private suspend fun awaitWork(
    timeoutMs: Long,
    work: Deferred<*>,
    cancelOnStop: Boolean,
    shouldStop: () -> Boolean,
): Any? {
    withTimeoutOrNull(timeoutMs) { pollWork(work, shouldStop) }
    // Finished in time: await returns the value or rethrows the failure or cancellation.
    if (!work.isActive) return work.await()
    // Without cancelOnStop the work keeps running after null is returned.
    if (cancelOnStop) work.cancelAndJoin()
    return null
}
