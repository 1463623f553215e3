package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import java.io.File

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
