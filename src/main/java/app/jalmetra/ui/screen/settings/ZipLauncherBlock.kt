package app.jalmetra.ui.screen.settings

import android.content.Context
import android.net.Uri

import app.jalmetra.theme.ThemeManager

/** Coroutine block for the zip launcher: imports a theme archive and returns a status message. */
internal suspend fun zipLauncherBlock(uri: Uri, ctx: Context): String =
    installedText(ctx, ThemeManager.importZip(uri))
