/*
 * Sets a theme's image from the option's key via ThemeManager.setImage, passing null as the third
 * argument.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.ThemeManager
import app.jalmetra.theme.ThemeOption

/** Apply an image override. */
internal suspend fun applyImageOption(themeId: String, option: ThemeOption.Image) {
    ThemeManager.setImage(themeId, option.key, null)
}
