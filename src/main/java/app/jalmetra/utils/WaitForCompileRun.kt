/*
 * Suspends until the deferred compile run finishes, discarding its String result and any failure.
 */
package app.jalmetra.utils

import kotlinx.coroutines.Deferred

suspend fun waitForCompileRun(deferred: Deferred<String>) {
    deferred.join()
}
