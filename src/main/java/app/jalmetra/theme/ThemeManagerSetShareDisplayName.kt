package app.jalmetra.theme

import kotlinx.coroutines.sync.withLock

internal suspend fun ThemeManager.setShareDisplayName(name: String) {
    // The *Locked helper expects the mutex to be held by its caller.
    mutex.withLock { saveShareDisplayNameLocked(name) }
}
