package app.jalmetra.optimize

import android.content.Context
import com.winlator.container.Container
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * At exit, takes off the pending step of the active profile when it is flagged
 * to be reverted after a crash, and bumps the revision when the state changed.
 * Failures are logged and left for the next launch; cancellation is rethrown.
 */
private suspend fun CoroutineScope.revertCrashed(container: Container, context: Context) {
    try {
        // Read, take-off and write share one lock, so other holders of the mutex never see a
        // half-updated state.
        val changed = OptimizeController.mutex.withLock {
            val store = OptimizeStore(container.rootDir)
            val state = store.read()
            // With no active profile there is nothing to revert, and the revision stays.
            val profile = state.activeProfile ?: return@withLock false
            val ladders = state.ladder(profile)
            if (ladders.pending?.revert == "crash") {
                // A null here means nothing is written and the revision is not bumped.
                OptimizeController.takeOffFlagged(
                    context,
                    container,
                    store,
                    state,
                    profile,
                    "after the crash",
                )?.let { store.write(it); true } ?: false
            } else {
                false
            }
        }
        // The bump happens outside the lock and only after a write.
        if (changed) OptimizeController.revision.value += 1
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the catch-all below doesn't log it as a failure.
        throw e
    } catch (e: Exception) {
        Timber.tag("Optimize").w(e, "Optimize: taking the crashed step off at exit failed; the next launch does it")
    }
}
