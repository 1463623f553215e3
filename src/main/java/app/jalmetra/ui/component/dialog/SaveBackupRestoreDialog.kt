/*
 * Shows a dialog that lists cloud save backups as a radio group and restores the chosen one only
 * after a second confirmation. The caller supplies the list and two callbacks, and nothing is
 * drawn for an empty list. The selected index and a confirming flag are local Compose state.
 * Pressing restore sets the flag, which swaps the list for a MessageDialog. Confirming there calls
 * onRestore with the selected backup, and cancelling returns to the list with the selection kept.
 */
package app.jalmetra.ui.component.dialog

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.ui.component.focusOnOpen
import app.jalmetra.ui.component.ringSelectable
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.theme.DialogDefaultFocus
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.ThemedAlertDialog
import app.jalmetra.utils.CloudSaveBackupManager
import java.text.DateFormat
import java.util.Date

@Composable
fun SaveBackupRestoreDialog(
    backups: List<CloudSaveBackupManager.SaveBackup>,
    onRestore: (CloudSaveBackupManager.SaveBackup) -> Unit,
    onDismiss: () -> Unit,
) {
    // Returning early keeps the dialog hidden for an empty list. It also guarantees that
    // backups.first() below cannot throw.
    if (backups.isEmpty()) return

    val context = LocalContext.current
    // The formatter is built once and reused for every row and for the confirmation text. It uses
    // a medium date with a short time.
    val dateFormat = remember {
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
    }
    // Keyed on the list, so a new backups instance resets the selection to the first entry. The
    // confirming flag below has no key, so it survives such a change.
    var selectedIndex by remember(backups) { mutableIntStateOf(0) }
    var confirming by remember { mutableStateOf(false) }
    // An out-of-range index falls back to the first backup. For example, index 3 with a two-item
    // list selects item 0.
    val selected = backups.getOrNull(selectedIndex) ?: backups.first()

    if (confirming) {
        // Confirm clears the flag before calling onRestore. If the caller keeps showing this
        // composable, the list reappears rather than the confirmation.
        MessageDialog(
            visible = true,
            title = stringResource(R.string.save_backup_restore_confirm_title),
            message = stringResource(
                R.string.save_backup_restore_confirm_message,
                dateFormat.format(Date(selected.createdAt)),
            ),
            confirmBtnText = stringResource(R.string.save_backup_restore_button),
            dismissBtnText = stringResource(R.string.cancel),
            onConfirmClick = {
                confirming = false
                onRestore(selected)
            },
            onDismissClick = { confirming = false },
            onDismissRequest = { confirming = false },
        )
        // Returning here means the confirmation replaces the list dialog instead of being stacked
        // over it.
        return
    }

    // The restore button only sets the confirming flag. onRestore is never called from the list
    // itself.
    ThemedAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            RingTextButton(onClick = { confirming = true }) {
                Text(stringResource(R.string.save_backup_restore))
            }
        },
        dismissButton = {
            RingTextButton(onClick = onDismiss) {
                Text(stringResource(R.string.cancel))
            }
        },
        title = { Text(stringResource(R.string.save_backups_title)) },
        text = {
            Column(
                modifier = Modifier
                    .selectableGroup()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                backups.forEachIndexed { index, backup ->
                    val size = Formatter.formatShortFileSize(context, backup.sizeBytes)
                    // backup.fileCount is passed twice: once to choose the plural form and once as
                    // the number put into the text.
                    val fileCount = pluralStringResource(
                        R.plurals.save_backup_file_count,
                        backup.fileCount,
                        backup.fileCount,
                    )
                    // Joins the short file size from Formatter with the pluralised file count into
                    // one detail line.
                    val details = stringResource(R.string.save_backup_size_and_count, size, fileCount)
                    // The whole row is the selectable target with a radio role, and tapping it
                    // stores its index. Only the first row gets focusOnOpen because the dialog's
                    // default focus is set to None.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .then(if (index == 0) Modifier.focusOnOpen() else Modifier)
                            .ringSelectable(
                                selected = index == selectedIndex,
                                role = Role.RadioButton,
                                shape = PluviaTheme.shape(8.dp),
                            ) { selectedIndex = index }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null onClick makes the radio button show state only, so every click
                        // goes through the row.
                        RadioButton(
                            selected = index == selectedIndex,
                            onClick = null,
                        )
                        Column(modifier = Modifier.padding(start = 16.dp)) {
                            // Any kind other than PRE_RESTORE gets the before-sync label.
                            val kindTextId = if (backup.kind == CloudSaveBackupManager.Kind.PRE_RESTORE) {
                                R.string.save_backup_before_restore
                            } else {
                                R.string.save_backup_before_sync
                            }
                            Text(
                                text = stringResource(kindTextId),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.labelLarge,
                            )
                            // createdAt is treated as epoch milliseconds, as the Date(long)
                            // constructor expects.
                            Text(
                                text = dateFormat.format(Date(backup.createdAt)),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            Text(
                                text = details,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                }
            }
        },
        containerColor = PluviaTheme.dialogContainerColor,
        titleContentColor = PluviaTheme.dialogTitleColor,
        textContentColor = PluviaTheme.dialogTextColor,
        defaultFocus = DialogDefaultFocus.None,
    )
}
