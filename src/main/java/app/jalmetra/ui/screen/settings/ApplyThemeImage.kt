/*
 * Hands the image Uri to ThemeManager.setImage, passing the target pair's two strings in order.
 */
package app.jalmetra.ui.screen.settings

import android.net.Uri
import app.jalmetra.theme.ThemeManager

internal suspend fun applyThemeImage(target: Pair<String, String>, uri: Uri) {
    ThemeManager.setImage(target.first, target.second, uri)
}
