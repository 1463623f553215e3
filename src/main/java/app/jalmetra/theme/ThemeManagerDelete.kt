package app.jalmetra.theme

import app.jalmetra.theme.ThemeManager.entries
import app.jalmetra.theme.ThemeManager.manifests
import app.jalmetra.theme.ThemeManager.mutex
import app.jalmetra.theme.ThemeManager.recomputeLocked
import app.jalmetra.theme.ThemeManager.remoteDir
import app.jalmetra.theme.ThemeManager.saveLocked
import app.jalmetra.theme.ThemeManager.stateDir
import app.jalmetra.theme.ThemeManager.themeDir
import kotlinx.coroutines.sync.withLock

/**
 * Removes a theme's entry and manifest together with its theme, state and
 * remote directories, then clears the loader cache, saves and recomputes.
 */
internal suspend fun delete(id: String) {
    mutex.withLock {
        entries.removeAll { it.id == id }
        manifests.remove(id)
        // deleteRecursively returns false instead of throwing, so a missing or partly removed
        // directory still lets the save and recompute run.
        themeDir(id).deleteRecursively()
        stateDir(id).deleteRecursively()
        remoteDir(id).deleteRecursively()
        // Cleared after the files are gone so no cached load of this theme outlives them.
        ThemeLoader.clearCache()
        saveLocked()
        recomputeLocked()
    }
}
