/*
 * Installs a store theme through ThemeManager and passes its Result straight back to the caller.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.InstalledTheme
import app.jalmetra.theme.StoreTheme
import app.jalmetra.theme.ThemeManager

internal suspend fun installStoreTheme(theme: StoreTheme): Result<InstalledTheme> =
    ThemeManager.installFromStore(theme)
