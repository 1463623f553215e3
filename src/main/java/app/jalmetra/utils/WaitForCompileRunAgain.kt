/*
 * Waits in the same way as waitForCompileRun: join neither returns the result nor rethrows
 * failure.
 */
package app.jalmetra.utils

import kotlinx.coroutines.Deferred

suspend fun waitForCompileRunAgain(deferred: Deferred<String>) {
    deferred.join()
}
