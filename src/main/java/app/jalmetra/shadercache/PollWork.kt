package app.jalmetra.shadercache

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull

// Join in short slices so shouldStop is checked again while the work is still running.
internal suspend fun pollWork(
    work: Deferred<*>,
    shouldStop: () -> Boolean,
) {
    while (work.isActive && !shouldStop()) {
        // A timeout ends only this slice; the loop then rechecks isActive and shouldStop.
        withTimeoutOrNull(250L) { joinWork(work) }
    }
}
