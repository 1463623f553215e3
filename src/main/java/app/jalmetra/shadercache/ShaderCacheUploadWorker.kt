/*
 * Uploads a container's pending shader cache as WorkManager background work. enqueue queues a
 * one-time request that needs a connected network, appended after any earlier upload for the same
 * container. doWork then looks up the container and calls FossilizeManager.uploadPending. A false
 * result is retried until the attempt budget runs out, while a missing container or a thrown error
 * ends the run as success.
 */
package app.jalmetra.shadercache

import android.content.Context
import android.os.Build
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.jalmetra.service.cloud.CloseSyncTracker
import com.winlator.container.ContainerManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Uploads a container's pending shader cache in the background. Retries up to
 * [MAX_ATTEMPTS] runs when the upload reports failure; errors are logged and not retried.
 */
class ShaderCacheUploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // A missing container id ends the work as success, so nothing is retried.
        val containerId = inputData.getString(KEY_CONTAINER) ?: return@withContext Result.success()
        // Let the close sync track this upload's job.
        inputData.getString(KEY_CLOSE_SYNC)?.let { CloseSyncTracker.track(it, coroutineContext.job) }
        try {
            val container = ContainerManager(applicationContext).getContainerById(containerId)
                ?: return@withContext Result.success()
            val ok = FossilizeManager.uploadPending(applicationContext, container)
            // runAttemptCount starts at 0, so with MAX_ATTEMPTS 4 runs 0, 1 and 2 retry on
            // failure; run 3 gives 3+1<4 false and stops, four runs in all.
            if (ok) Result.success() else if (runAttemptCount + 1 < MAX_ATTEMPTS) Result.retry() else Result.success()
        } catch (e: CancellationException) {
            // Rethrown so a stop or cancel from WorkManager is not swallowed by the Throwable
            // branch below.
            throw e
        } catch (t: Throwable) {
            Timber.tag(TAG).w(t, "Shader cache upload failed")
            Result.success()
        }
    }

    companion object {
        private const val TAG = "Fossilize"
        private const val KEY_CONTAINER = "container"
        private const val KEY_CLOSE_SYNC = "closeSync"
        private const val MAX_ATTEMPTS = 4

        /**
         * A null closeSyncKey is stored as a missing value, so doWork skips close sync tracking.
         */
        fun enqueue(context: Context, containerId: String, closeSyncKey: String?) {
            val request = OneTimeWorkRequestBuilder<ShaderCacheUploadWorker>()
                .setInputData(workDataOf(KEY_CONTAINER to containerId, KEY_CLOSE_SYNC to closeSyncKey))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // If the expedited quota is used up, the request runs as ordinary work
                        // instead of being rejected.
                        setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    }
                }
                .build()
            // Append (not replace) so back-to-back launches queue rather than cancel.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "shader-cache-upload-$containerId",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request,
            )
        }
    }
}
