package app.jalmetra.shadercache

import kotlinx.coroutines.Job

/** Wait for the staging job to finish. */
internal suspend fun awaitStaging(staging: Job) = staging.join()
