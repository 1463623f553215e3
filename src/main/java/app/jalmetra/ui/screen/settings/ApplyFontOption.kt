/*
 * Sets a theme's font from the option's key via ThemeManager.setFont, passing null as the third
 * argument.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.ThemeOption

/** Apply a font option. */
internal suspend fun applyFontOption(themeId: String, option: ThemeOption.Font) {
    ThemeManager.setFont(themeId, option.key, null)
}
