package app.jalmetra.theme

import app.jalmetra.theme.ThemeManager.Entry
import app.jalmetra.theme.ThemeManager.entries
import app.jalmetra.theme.ThemeManager.mutex
import app.jalmetra.theme.ThemeManager.recomputeLocked
import app.jalmetra.theme.ThemeManager.saveLocked
import kotlinx.coroutines.sync.withLock

/**
 * Rewrites one entry under the registry lock and then saves + recomputes.
 */
internal suspend fun edit(id: String, block: Entry.() -> Unit) {
    mutex.withLock {
        // Throws before block runs, so an unknown id saves nothing.
        val e = entries.firstOrNull { it.id == id } ?: throw IllegalArgumentException("No theme $id")
        // Runs while holding the non-reentrant mutex; block must not call anything that locks it
        // again.
        e.block()
        saveLocked()
        recomputeLocked()
    }
}
