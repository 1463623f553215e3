package app.jalmetra.optimize

import android.content.Context
import app.jalmetra.utils.ContainerUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * Reads the container's persisted optimize state under the controller's lock,
 * without changing anything. Returns null when the app has no container or the
 * state can't be read.
 */
private suspend fun CoroutineScope.readState(context: Context, appId: String): OptimizeLocalState? = try {
    // With no container, this returns null without calling getContainer and without logging.
    if (!ContainerUtils.hasContainer(context, appId)) {
        null
    } else {
        val container = ContainerUtils.getContainer(context, appId)
        // The lock keeps this read from interleaving with writes made under the same mutex, such
        // as in revertCrashed.
        OptimizeController.mutex.withLock { OptimizeStore(container.rootDir).read() }
    }
} catch (e: Exception) {
    Timber.tag("Optimize").w(e, "Reading optimize state failed")
    null
}
