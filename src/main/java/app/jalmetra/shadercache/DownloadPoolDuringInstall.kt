/*
 * Ensures only one staging job per game is registered at a time; later callers wait on it.
 */
package app.jalmetra.shadercache

import android.content.Context
import app.jalmetra.data.DownloadInfo
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun downloadPoolDuringInstall(
    game: String,
    appContext: Context,
    downloadInfo: DownloadInfo,
    containerId: String,
    generation: Int,
) = coroutineScope {
    // Lazy, so a losing caller can cancel it before it starts.
    val step1 =
        async(start = CoroutineStart.LAZY) {
            stage(appContext, downloadInfo, containerId, game, generation)
        }
    // Non-null means another caller's job is already registered for this game.
    val running = FossilizeManager.stagingJobs.putIfAbsent(game, step1)

    when {
        running != null -> {
            step1.cancel()
            running.join()
        }

        else -> {
            try {
                step1.await()
            } finally {
                // Removes the entry only if it still maps to this job.
                FossilizeManager.stagingJobs.remove(game, step1)
            }
        }
    }
}
