package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.InstalledTheme
import app.jalmetra.theme.ThemeManager

/**
 * Creates a new custom theme named [name].
 */
internal suspend fun createCustomThemeResult(name: String): Result<InstalledTheme> =
    ThemeManager.createCustom(name)
