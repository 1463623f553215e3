/*
 * Sets a font from a Uri through ThemeManager on the IO dispatcher, then shows a snackbar when
 * that fails.
 */
package app.jalmetra.ui.screen.settings

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import app.jalmetra.theme.ThemeManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun launchFontInstall(
    target: Pair<String, String>,
    uri: Uri,
    snackbarHostState: SnackbarHostState,
    ctx: Context,
    failureText: (Context, Throwable) -> String,
) {
    // withContext moves the call onto Dispatchers.IO and returns its Result here.
    val result = withContext(Dispatchers.IO) { ThemeManager.setFont(target.first, target.second, uri) }
    // Only a failed install is reported to the user.
    result.exceptionOrNull()?.let { snackbarHostState.showSnackbar(failureText(ctx, it)) }
}
