/*
 * Imports a theme folder by Uri through ThemeManager, then turns the success or failure Result
 * into text with the supplied formatter.
 */
package app.jalmetra.ui.screen.settings

import android.content.Context
import android.net.Uri
import app.jalmetra.theme.InstalledTheme
import app.jalmetra.theme.ThemeManager

internal suspend fun importThemeFolder(
    uri: Uri,
    ctx: Context,
    installedText: (Context, Result<InstalledTheme>) -> String,
): String {
    val installed = ThemeManager.importFolder(uri)
    return installedText(ctx, installed)
}
