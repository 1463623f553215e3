package app.jalmetra.theme

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/** Suspends until [flag] next reads false. */
internal suspend fun awaitFalse(flag: Flow<Boolean>) {
    // This throws NoSuchElementException if the flow completes without ever emitting false.
    flag.first { !it }
}
