/*
 * Creates a custom theme on the IO dispatcher and then acts on the result. On success it switches
 * to the installed tab, expands the new theme's row and requests a scroll to it. On failure it
 * shows the error text in a snackbar.
 */
package app.jalmetra.ui.screen.settings

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importCustomTheme(
    name: String,
    expanded: SnapshotStateList<String>,
    tab: MutableState<ThemeTab>,
    scrollTo: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
    ctx: Context,
) {
    val result = withContext(Dispatchers.IO) { createCustomThemeResult(name) }
    result.onSuccess { created ->
        tab.value = ThemeTab.INSTALLED
        // The check keeps the id from being added twice when it is already expanded.
        if (created.id !in expanded) expanded.add(created.id)
        scrollTo.value = created.id
    }
    result.onFailure { error ->
        snackbarHostState.showSnackbar(failureText(ctx, error))
    }
}
