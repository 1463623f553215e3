/*
 * Waits for the work to finish, ignoring its result and failure.
 */
package app.jalmetra.shadercache

import kotlinx.coroutines.Deferred

internal suspend fun joinWork(work: Deferred<*>) = work.join()
