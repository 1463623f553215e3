package app.jalmetra.theme

import java.util.concurrent.CancellationException

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.withLock

import timber.log.Timber

/**
 * Shared guard wrapper for the public ops.
 *
 * Awaits [ready], prepares the theme list under [mutex] if it has not been listed yet, then runs
 * [block]. Failures are logged and returned as a failed [Result]; if the list is still not listed
 * at that point, [_themesListed] is set so observers stop waiting. Cancellation is rethrown.
 */
internal suspend fun <T> op(name: String, block: suspend () -> T): Result<T> = coroutineScope {
	// init() was never called: mark the list as settled and fail instead of awaiting readiness.
	if (!started.get()) {
		// Observers waiting on the listed flag would otherwise wait forever.
		_themesListed.value = true
		return@coroutineScope Result.failure(IllegalStateException("ThemeManager.init was not called"))
	}
	try {
		ready.await()
		// The listed check is outside the lock; block then runs without holding mutex and must
		// take it itself.
		if (!listed) mutex.withLock { prepareLocked() }
		Result.success(block())
	} catch (e: CancellationException) {
		throw e  // never swallow cooperative cancellation
	} catch (e: Throwable) {
		Timber.w(e, "ThemeManager: $name failed")
		// A failure before listing still marks the list settled so observers stop waiting.
		if (!listed) _themesListed.value = true
		Result.failure(e)
	}
}
