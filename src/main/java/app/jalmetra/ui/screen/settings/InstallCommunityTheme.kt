/*
 * Installs a community theme by delegating to ThemeManager and returns its Result unchanged, so
 * callers handle failure.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.CommunityTheme
import app.jalmetra.theme.InstalledTheme
import app.jalmetra.theme.ThemeManager

internal suspend fun installCommunityTheme(theme: CommunityTheme): Result<InstalledTheme> =
    ThemeManager.installFromCommunity(theme)
