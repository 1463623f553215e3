package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.InstalledTheme
import app.jalmetra.theme.ThemeManager

/** Coroutine block for updateTheme: updates the installed theme from the store. */
internal suspend fun updateThemeResult(id: String): Result<InstalledTheme> = ThemeManager.updateFromStore(id)
