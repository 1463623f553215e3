package app.jalmetra.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.select

/**
 * Splits a cold Flow<T> into time-/size-bounded batches.
 *
 * Emits a List<T> when either:
 *   • maxBatchSize elements have been accumulated, or
 *   • delayMillis has elapsed since the first element of the current batch arrived.
 *
 * If the downstream collector is slow, no new upstream items are pulled
 * until the in-flight batch is handled.
 */
fun <T> Flow<T>.timeChunked(
    maxBatchSize: Int,
    delayMillis: Long = 1_000L
): Flow<List<T>> = flow {
    coroutineScope {
        val buffer = ArrayList<T>(maxBatchSize)
        var timeoutTicker: ReceiveChannel<Unit>? = null
        var upstreamDone = false

        // Convert the upstream to a channel so we can `select` on both
        // upstream items and the optional ticker event.
        val upstream: ReceiveChannel<T> = produce { this@timeChunked.collect { send(it) } }

        try {
            // With maxBatchSize 3 and 1000 ms, items at 0, 100 and 200 ms go out at 200 ms.
            while (isActive && !upstreamDone) {
                // Flush as soon as we hit the size limit
                if (buffer.size >= maxBatchSize) {
                    // Emit a copy, because the buffer is cleared and reused for the next batch.
                    emit(ArrayList(buffer))
                    buffer.clear()
                    // The next batch starts its own window at its first element, so the old ticker
                    // must not fire into it.
                    timeoutTicker?.cancel(); timeoutTicker = null
                    continue
                }

                select<Unit> {
                    // 1) An element arrives from upstream
                    upstream.onReceiveCatching { result ->
                        if (result.isSuccess) {
                            val element = result.getOrThrow()
                            buffer += element
                            // Start the timer when the first element of the batch shows up
                            if (buffer.size == 1) {
                                timeoutTicker = this@coroutineScope.customTicker(delayMillis)
                            }
                        } else {
                            // Upstream completed; emit whatever we have and finish
                            if (buffer.isNotEmpty()) emit(ArrayList(buffer))
                            upstreamDone = true
                        }
                    }

                    // 2) The batching window expired
                    timeoutTicker?.onReceive {
                        // Guards against emitting an empty list when the window expires with no
                        // buffered items.
                        if (buffer.isNotEmpty()) {
                            emit(ArrayList(buffer))
                            buffer.clear()
                            timeoutTicker?.cancel(); timeoutTicker = null
                        }
                    }
                }
            }
        } finally {
            // The ticker is a child of this scope, which waits for all children before returning,
            // so it has to be cancelled here or collection would never finish.
            timeoutTicker?.cancel()
        }
    }
}

/**
 * Conflated ticker that sends [Unit] every [periodMillis] while the scope is active.
 */
private fun CoroutineScope.customTicker(periodMillis: Long): ReceiveChannel<Unit> =
    produce<Unit>(capacity = Channel.CONFLATED) {
        while (isActive) {
            // The first tick comes one full period after the batch's first element.
            delay(periodMillis)
            send(Unit)
        }
    }
