package app.jalmetra.optimize

import kotlinx.coroutines.Job

/**
 * Suspend until [job] completes.
 */
internal suspend fun waitForJob(job: Job) {
    // This returns normally even when the job fails or is cancelled.
    job.join()
}
