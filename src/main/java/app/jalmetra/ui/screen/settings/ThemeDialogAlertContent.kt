/*
 * Shows a confirmation dialog for deleting an installed theme. Confirming, cancelling and
 * dismissing all clear deleteTarget. Deletion runs in the caller's scope. The row is collapsed,
 * and focus moved to the first listed theme, only when deletion succeeds and the theme is then
 * absent from the current list.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.R
import app.jalmetra.theme.InstalledTheme
import app.jalmetra.ui.theme.DialogDefaultFocus
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.ThemedAlertDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ThemeDialogAlertContent(
    target: InstalledTheme,
    themes: State<List<InstalledTheme>>,
    scope: CoroutineScope,
    expanded: SnapshotStateList<String>,
    deleteTarget: MutableState<InstalledTheme?>,
    focusRow: MutableState<String?>,
) {
    val containerColor = PluviaTheme.dialogContainerColor
    // Clears deleteTarget, as cancel does, before the deletion coroutine starts.
    val doDelete: () -> Unit = {
        deleteTarget.value = null
        scope.launch {
            val ok = deleteInstalledThemeResult(target)
            if (ok.isSuccess) {
                // Reads themes.value when the deletion returns, not when the dialog was composed.
                val currentThemes = themes.value
                val stillExists = currentThemes.any { it.id == target.id }
                // If the theme is still listed, the expanded rows and focus are left untouched.
                if (!stillExists) {
                    expanded.remove(target.id)
                    // Focus goes to the first remaining theme, or to null when the list is empty.
                    focusRow.value = currentThemes.getOrNull(0)?.id
                }
            }
        }
    }

    // Focus starts on the dismiss button.
    ThemedAlertDialog(
        onDismissRequest = { deleteTarget.value = null },
        confirmButton = { Button(onClick = doDelete) { Text(stringResource(R.string.pluvia_settings_interim_dialog_delete)) } },
        dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text(stringResource(R.string.pluvia_settings_interim_dialog_cancel)) } },
        title = { Text(stringResource(R.string.pluvia_settings_theme_delete)) },
        text = { Text(stringResource(R.string.pluvia_settings_theme_delete_confirm, target.name)) },
        containerColor = containerColor,
        properties = DialogProperties(),
        defaultFocus = DialogDefaultFocus.Dismiss,
    )
}
