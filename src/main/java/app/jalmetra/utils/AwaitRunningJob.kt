/*
 * Suspends until the given job finishes; join never rethrows that job's failure.
 */
package app.jalmetra.utils

import kotlinx.coroutines.Job

suspend fun awaitRunningJob(running: Job) { running.join() }
