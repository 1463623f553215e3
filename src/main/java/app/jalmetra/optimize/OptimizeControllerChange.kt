package app.jalmetra.optimize

import android.content.Context
import app.jalmetra.utils.ContainerUtils
import com.winlator.container.Container
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * The shared shape of "apply a user change, react, tell the UI": gate -> load -> mutate under
 * the mutex -> write -> surface the card the mutation raised -> bump the revision -> follow-up.
 * [block] does the mutation and returns the state to store plus whether the apply itself worked.
 */
private suspend fun optimizeControllerChange(
    touchesFiles: Boolean,
    context: Context,
    appId: String,
    what: String,
    block: suspend (Container, OptimizeStore, OptimizeLocalState) -> Pair<OptimizeLocalState, Boolean>,
): OptimizeController.ChangeResult {
    // Changes that touch files are refused while the game runs, before any container is loaded, so
    // nothing is written and the revision does not move.
    if (touchesFiles && OptimizeController.isGameRunning()) {
        return OptimizeController.ChangeResult.GAME_RUNNING
    }
    return try {
        if (!ContainerUtils.hasContainer(context, appId)) {
            OptimizeController.ChangeResult.NO_CONTAINER
        } else {
            val container = ContainerUtils.getContainer(context, appId)
            val store = OptimizeStore(container.rootDir)
            var request: OptimizeController.CardRequest? = null
            // Read, mutate and write happen under one lock so two concurrent changes cannot
            // overwrite each other's state.
            val worked = OptimizeController.mutex.withLock {
                val before = store.read()
                val (after, ok) = block(container, store, before)
                store.write(after)
                // Only a card that differs from the one before the change is surfaced.
                request = after.card?.takeIf { it != before.card }?.let { shown ->
                    OptimizeController.CardRequest(
                        appId,
                        shown,
                        OptimizeController.shownEntitlement(after),
                    )
                }
                // A false result from block still has its state written and the revision bumped;
                // only the returned result becomes FAILED.
                ok
            }
            // The card and revision are published after the lock is released.
            request?.let { OptimizeController.cardRequest.value = it }
            OptimizeController.revision.value++
            OptimizeController.scope.launch { changeFollowUp(context, appId, store, container) }
            if (worked) OptimizeController.ChangeResult.DONE else OptimizeController.ChangeResult.FAILED
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it is not reported as FAILED.
        throw e
    } catch (e: Exception) {
        Timber.tag("Optimize").e(e, "Optimize: $what failed")
        OptimizeController.ChangeResult.FAILED
    }
}
