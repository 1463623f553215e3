package app.jalmetra.optimize

import app.jalmetra.utils.OptimizeState
import com.winlator.container.Container
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * Stamp `startedAt` on the active profile's pending trial once the container
 * is up. No-op when no rung is armed or the pending trial isn't the armed one.
 * Mutated under the mutex.
 */
suspend fun trialStarted(container: Container) {
  // Nothing armed means nothing to stamp, so return before taking the lock.
  val rungId = OptimizeState.templateId ?: return
  try {
    val mutex = OptimizeController.mutex
    // Read and write share one lock, so a concurrent update can't land between them and be lost.
    mutex.withLock {
      val store = OptimizeStore(container.rootDir)
      val state = store.read()
      val profile = state.activeProfile ?: return@withLock
      val ladder = state.ladder(profile)
      // Only an unreverted trial of the armed rung is stamped.
      val pending = ladder.pending?.takeIf { it.revert == null && it.rung.rungId == rungId }
        ?: return@withLock
      store.write(state.withLadder(profile, ladder.copy(
        pending = pending.copy(startedAt = System.currentTimeMillis()),
      )))
    }
  } catch (e: CancellationException) {
    // Cancellation is re-thrown rather than logged as a failure.
    throw e
  } catch (e: Exception) {
    Timber.tag("Optimize").w(e, "Optimize: marking the trial session failed")
  }
}
