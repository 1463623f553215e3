package app.jalmetra.service.ubisoft

import android.content.Context

import app.jalmetra.service.ubisoft.UbisoftCloudSavesManager.PullResult
import app.jalmetra.service.ubisoft.UbisoftCloudSavesManager.describe
import app.jalmetra.service.ubisoft.UbisoftCloudSavesManager.mutexFor
import app.jalmetra.service.ubisoft.UbisoftCloudSavesManager.pull
import app.jalmetra.service.ubisoft.UbisoftCloudSavesManager.pulls
import app.jalmetra.service.ubisoft.UbisoftCloudSavesManager.sessions

import com.winlator.container.Container

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

internal class SyncBeforeLaunchAction(
    private val steamAppId: Int,
    private val context: Context,
    private val container: Container,
    private val preference: UbisoftCloudPreference,
) {
        suspend operator fun invoke(scope: CoroutineScope): PullResult {
        // The same per-app mutex as the after-exit push, so this pull and a push never interleave.
        val mutex = mutexFor(steamAppId)
        mutex.lock()
        try {
            // Drop any session left by an earlier launch of this app.
            sessions.remove(steamAppId)
            // Each launch bumps the generation so a later push can tell whether it is still current.
            val generation = pulls.compute(steamAppId) { _, v -> (v ?: 0L) + 1L } ?: 0L
            return try {
                pull(context, container, steamAppId, preference, generation)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the launch coroutine still cancels.
                throw e
            } catch (e: Throwable) {
                // Other errors do not propagate; the caller receives PullResult.Failed with the
                // error description.
                Timber.tag("UbisoftCloud").w("Cloud save pull failed for $steamAppId: ${describe(e)}")
                PullResult.Failed(describe(e))
            }
        } finally {
            mutex.unlock()
        }
    }
}
