/*
 * Shows the content of a store game for install: one row per base game or DLC with its sizes, an
 * optional select-all row, an error with retry, and a free-space line. The dialog holds no state
 * of its own. Check boxes only report through onToggleDlc or onToggleSelectAll, and nothing
 * changes on screen until the caller passes new rows or flags. Install is enabled only by
 * isInstallEnabled, and Cancel and dismissal both go to onDismissRequest.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.ui.data.GameDisplayInfo
import app.jalmetra.ui.theme.ThemedAlertDialog

/** A row of a game's content: the base game or one of its DLC. */
data class GameContentRow(
    val productId: String,
    val title: String,
    val downloadSize: Long,
    val installSize: Long,
    val installed: Boolean = false,
    val selected: Boolean,
    val selectable: Boolean,
    val statusText: String? = null,
)

/**
 * The store install dialogs' body: the game's content with its sizes, each selectable row with a
 * check box, the space line, and Install / Cancel. [errorMessage] shows with a retry button.
 */
@Composable
fun GameContentDialog(
    displayInfo: GameDisplayInfo,
    scrollState: ScrollState,
    loading: Boolean,
    contentRows: List<GameContentRow>,
    onToggleDlc: (productId: String, checked: Boolean) -> Unit,
    formatDownloadSize: (Long) -> String,
    spaceLeftText: String,
    isInstallEnabled: Boolean,
    onInstall: () -> Unit,
    onDismissRequest: () -> Unit,
    errorMessage: String? = null,
    onRetry: () -> Unit = {},
    showSelectAll: Boolean = false,
    allSelected: Boolean = false,
    onToggleSelectAll: () -> Unit = {},
) {
    // Loading, error, rows and the Install flag all come from the caller, so one call renders
    // every state of the install flow.
    ThemedAlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text(displayInfo.name) },
        text = {
            if (loading) {
                // While loading, the spinner replaces the whole body. The Install and Cancel
                // buttons stay, and Install still follows isInstallEnabled.
                CircularProgressIndicator()
            } else Column(Modifier.verticalScroll(scrollState)) {
                // The error shows above the content rows rather than replacing them. Retry just
                // calls onRetry.
                if (errorMessage != null) {
                    Text(errorMessage, color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = onRetry) { Text(stringResource(R.string.retry)) }
                }
                if (showSelectAll) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The new checked value is ignored; the caller decides what select-all
                        // does and what allSelected becomes.
                        Checkbox(checked = allSelected, onCheckedChange = { onToggleSelectAll() })
                        Text(stringResource(R.string.select_all))
                    }
                }
                contentRows.forEach { row ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Rows not marked selectable show their state but can't be toggled. A
                        // toggle reports the row's productId and the new value.
                        Checkbox(
                            checked = row.selected,
                            onCheckedChange = { onToggleDlc(row.productId, it) },
                            enabled = row.selectable,
                        )
                        Column {
                            Text(row.title)
                            // Download size first, then install size, both through the caller's
                            // formatter and joined by a middle dot.
                            val sizes = "${formatDownloadSize(row.downloadSize)} · ${formatDownloadSize(row.installSize)}"
                            // Installed rows get the installed label in front of the same size
                            // text.
                            Text(
                                if (row.installed) "${stringResource(R.string.installed)} · $sizes" else sizes,
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // The status line appears only when a row has statusText.
                            row.statusText?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                }
                // Always shown under the rows, even when the list is empty or an error is shown.
                Text(spaceLeftText, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            TextButton(onClick = onInstall, enabled = isInstallEnabled) { Text(stringResource(R.string.install)) }
        },
        dismissButton = {
            TextButton(onClick = onDismissRequest) { Text(stringResource(R.string.cancel)) }
        },
    )
}
