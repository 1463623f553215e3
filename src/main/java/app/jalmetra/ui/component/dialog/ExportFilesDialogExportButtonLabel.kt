/*
 * Builds the Export button's row content: a label formatted with the number of selected files.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import java.io.File

/**
 * The size of the snapshot map is read inside the returned composable, so the label recomposes
 * whenever files are added or removed.
 */
private fun exportButtonLabel(
    selectedFiles: SnapshotStateMap<File, Long>,
): @Composable RowScope.() -> Unit = {
                        Text(
                            stringResource(
                                R.string.export_files_export_button,
                                selectedFiles.size,
                            ),
                        )
                    }
