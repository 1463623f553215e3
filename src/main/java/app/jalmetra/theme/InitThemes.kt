package app.jalmetra.theme

import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/** Loads themes, then fetches the class map. */
suspend fun init() {
    try {
        if (ThemeManager.root.isDirectory) ThemeManager.mutex.withLock { ThemeManager.startLocked() }
    } catch (e: Exception) {
        Timber.e(e, "ThemeManager: load failed")
    } finally {
        // Signal readiness even when loading failed.
        ThemeManager.ready.complete(Unit)
    }
    // Runs after ready is completed, so waiters are not held up by this fetch.
    ThemeManager.fetchMissingClassMap()
}
