package app.jalmetra.theme

import app.jalmetra.theme.ThemeManager.Entry
import app.jalmetra.theme.ThemeManager.stateDir
import app.jalmetra.theme.ThemeManager.themeDir
import kotlinx.coroutines.sync.withLock

/**
 * Creates a new custom theme named after [name], backed by the built-in
 * manifest, puts it first in the list and returns it.
 */
internal suspend fun createCustom(name: String): InstalledTheme {
    // customName returns null for an unusable name, so this throws before the lock is taken and
    // nothing changes.
    val title = ThemeManager.customName(name) ?: throw IllegalArgumentException("The theme needs a name")
    ThemeManager.mutex.withLock {
        // Take the first free builtin-custom-N id, starting at 2.
        var n = 2
        // Case-insensitive match on entries, plus leftover theme or state directories on disk, so
        // an orphaned folder skips that number.
        while (taken("builtin-custom-$n")) n++
        val id = "builtin-custom-$n"
        ThemeManager.manifests[id] = ThemeManager.builtInManifest
        ThemeManager.entries.add(0, Entry(id = id, active = true, name = title, custom = true))
        ThemeManager.saveLocked()
        ThemeManager.recomputeLocked()
        // Read only after recomputeLocked; first throws NoSuchElementException if the new id is
        // absent from _themes.
        return ThemeManager._themes.value.first { it.id == id }
    }
}

/**
 * True when an entry already uses [id] (ignoring case), or a theme or state
 * directory exists for it.
 */
private fun taken(id: String): Boolean =
    ThemeManager.entries.any { it.id.equals(id, ignoreCase = true) } ||
        themeDir(id).exists() || stateDir(id).exists()
