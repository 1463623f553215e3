package app.jalmetra.theme

import kotlinx.coroutines.sync.withLock

internal suspend fun ThemeManager.setEnabled(id: String, enabled: Boolean) {
    // Only non-custom themes with a manifest may need the class map fetched.
    val manifest = if (enabled) mutex.withLock {
        manifests[id]?.takeIf { entries.none { it.id == id && it.custom } }
    } else null
    // The fetch runs outside the lock, so the entry is looked up again below rather than reused
    // from the first locked block.
    val fetchedMap = manifest?.let { fetchClassMapIfNeeded(themeDir(id), it, true) }
    mutex.withLock {
        val entry = entries.firstOrNull { it.id == id }
            ?: throw IllegalArgumentException("No theme $id")
        entry.enabled = enabled
        // Without a fetched map the current class map stays as it is.
        if (fetchedMap != null) classMap = fetchedMap
        saveLocked()
        recomputeLocked()
    }
}
