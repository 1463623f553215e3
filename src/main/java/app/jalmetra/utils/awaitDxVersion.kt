/*
 * Suspends until the given deferred completes, then returns its nullable integer result.
 */
package app.jalmetra.utils

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitDxVersion(deferred: CompletableDeferred<Int?>): Int? = deferred.await()
