/*
 * Lays out the export dialog as a full-height column: a top bar, a folder browser that takes the
 * remaining space, and a footer with status and actions. Every piece of state is owned by the
 * caller and passed in. The browser's checkboxes add or remove entries in selectedFiles, which
 * maps each chosen file to its size. The footer reads the progress counters while exporting is
 * true, then any permission or failure messages. Its action slot offers Export, which calls
 * requestExport, or Cancel, which cancels the job held in exportJob.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.ui.component.ThemedTopBar
import java.io.File
import kotlinx.coroutines.Job

/**
 * The export dialog's page: the folder browser to pick files, then the destination and Export, the
 * progress of a running export (with Cancel), and what a finished one couldn't copy.
 */
@Composable
@Suppress("LongParameterList")
fun ExportFilesDialogContent(
    gameName: String,
    exporting: Boolean,
    onDismiss: () -> Unit,
    browser: ContainerFolderBrowserState,
    selectedFiles: SnapshotStateMap<File, Long>,
    exportCount: MutableIntState,
    progressTotal: MutableLongState,
    progressBytes: MutableLongState,
    progressIndex: MutableIntState,
    progressFileName: MutableState<String>,
    exportJob: MutableState<Job?>,
    destinationLabel: String,
    requestExport: () -> Unit,
    permissionDenied: MutableState<Boolean>,
    failedNames: MutableState<List<String>>,
) {
    Column(Modifier.fillMaxSize()) {
        ThemedTopBar(
            title = { Text(gameName) },
            navigationIcon = {
                IconButton(onClick = onDismiss, enabled = !exporting) {
                    // The close button is disabled while exporting, so an export in progress has
                    // to be cancelled before the dialog can be dismissed this way.
                    Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.close))
                }
            },
        )
        // weight(1f) gives the browser every bit of height the top bar and footer leave free.
        // containerFilesSection disables the browser while exporting, and its checkbox toggle
        // removes a file already in selectedFiles or adds it with its size.
        Column(Modifier.weight(1f).padding(horizontal = 16.dp), content = containerFilesSection(browser, exporting, selectedFiles))
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            if (exporting) {
                // progressIndex is zero-based, so index + 1 and exportCount are passed as the
                // format arguments; with index 0 and 3 files the values given are 1 and 3.
                Text(stringResource(R.string.import_files_progress, progressIndex.intValue + 1, exportCount.intValue))
                Text(progressFileName.value, style = MaterialTheme.typography.bodySmall)
                val total = progressTotal.longValue
                // The total is unknown (-1) until the first file reports its size.
                if (total > 0) {
                    // The fraction is bytes over total as a Float, so 512 of 2048 bytes gives
                    // 0.25. The total > 0 guard keeps this division from running on a zero total.
                    LinearProgressIndicator(progress = { progressBytes.longValue.toFloat() / total }, modifier = Modifier.fillMaxWidth())
                } else {
                    // An indeterminate bar is shown whenever the total is zero or negative.
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
            // This message and the failure list below are shown whether or not an export is
            // running.
            if (permissionDenied.value) {
                Text(stringResource(R.string.export_files_permission_denied), color = MaterialTheme.colorScheme.error)
            }
            // Each failed name gets its own small line under an error-coloured header. Nothing is
            // shown while the list is empty.
            if (failedNames.value.isNotEmpty()) {
                Text(stringResource(R.string.import_files_failed_header), color = MaterialTheme.colorScheme.error)
                failedNames.value.forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // With nothing selected, the hint text replaces the destination, so the
                // destination only appears once at least one file is checked.
                Text(
                    if (selectedFiles.isEmpty()) stringResource(R.string.container_files_none_selected) else destinationLabel,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                )
                if (exporting) {
                    // Cancel only calls cancel() on the stored Job, and a null job makes the tap
                    // do nothing. It does not change exporting, which comes from the caller.
                    OutlinedButton(onClick = { exportJob.value?.cancel() }) { Text(stringResource(R.string.cancel)) }
                } else {
                    // Export stays disabled until something is selected, and its label is
                    // formatted with the number of selected entries.
                    Button(onClick = requestExport, enabled = selectedFiles.isNotEmpty()) {
                        Text(stringResource(R.string.export_files_export_button, selectedFiles.size))
                    }
                }
            }
        }
    }
}

/**
 * Top-level folder browser; checkbox toggles file membership in [selectedFiles].
 * Tapping a selected file **unselects** it.
 */
private fun containerFilesSection(
    browser: ContainerFolderBrowserState,
    exporting: Boolean,
    selectedFiles: SnapshotStateMap<File, Long>,
): @Composable ColumnScope.() -> Unit = {
            ContainerFolderBrowser(
                state = browser,
                enabled = !exporting,
                selectEmptyMessage = stringResource(
                    R.string.export_files_no_container,
                ),
                checkboxesEnabled = true,
                selectedFiles = selectedFiles.keys,
                onCheckToggle = { path, sizeBytes ->
                    if (path in selectedFiles) selectedFiles.remove(path)
                    else selectedFiles[path] = sizeBytes
                },
            )
        }
