package app.jalmetra.ui.screen.settings

import android.content.Context
import android.net.Uri

import app.jalmetra.R
import app.jalmetra.theme.ThemeManager

/** Coroutine block for the starter theme launcher: exports the starter theme and returns a status message. */
internal suspend fun starterLauncherBlock(uri: Uri, ctx: Context): String =
    ThemeManager.exportStarterTheme(uri).fold(
        onSuccess = { ctx.getString(R.string.themes_starter_saved) },
        onFailure = { failureText(ctx, it) },
    )
