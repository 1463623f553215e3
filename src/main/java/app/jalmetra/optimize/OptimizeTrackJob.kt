package app.jalmetra.optimize

import java.util.concurrent.CancellationException
import timber.log.Timber

/**
 * Run a [block] that must not be allowed to crash optimize bookkeeping, but
 * re-throw coroutine cancellation.
 */
suspend fun trackJob(block: suspend () -> Unit, what: String) {
  try {
    block()
  } catch (e: CancellationException) {
    // Cancellation must propagate; the generic catch below would otherwise swallow it.
    throw e
  } catch (e: Exception) {
    Timber.tag("Optimize").w(e, "Optimize: $what failed")
  }
}
