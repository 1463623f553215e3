package app.jalmetra.theme

import kotlinx.coroutines.sync.withLock

/** Download+install a community theme, replacing any prior copy. */
suspend fun installFromCommunity(theme: CommunityTheme): InstalledTheme {
    val existing = ThemeManager.mutex.withLock {
        ThemeManager.entries.firstOrNull { it.communityInstalled && it.communityId == theme.id }?.id
    }
    // The download runs outside the lock; existing is the prior copy's id, or null.
    var result = ThemeManager.downloadCommunity(theme, existing)
    // Prefer the entry now held in _themes, if any.
    ThemeManager._themes.value.firstOrNull { it.id == result.id }?.let { result = it }
    return result
}
