/*
 * Lets the user walk down and up the folder tree of a mod's entries and pick one folder.
 * currentPath holds the shown folder without leading or trailing slashes. folders is recomputed
 * from it, and both the ".." row and each folder row change it.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.mods.ModArchiveEntry
import app.jalmetra.ui.component.RingButton
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.theme.ThemedAlertDialog

/**
 * Browses the folders of a mod's files ([entries]) from [initialPath]; [onSelect] gets the folder
 * shown when its button is pressed, "" (all files) at the top.
 */
@Composable
internal fun ArchiveBrowserDialog(entries: List<ModArchiveEntry>, initialPath: String, onDismiss: () -> Unit, onSelect: (String) -> Unit) {
    // Trimming turns "/textures/" into "textures", which matches the parent paths computed from
    // the entries below.
    val currentPath = remember { mutableStateOf(initialPath.trim('/')) }
    // The entries list every folder of the extracted mod, in path order.
    val folders = remember(entries, currentPath.value) {
        // An entry is listed when it is a folder and its path up to the last slash equals
        // currentPath; a top-level folder has no slash, so its parent is "", the root.
        entries.filter { it.directory && it.path.substringBeforeLast('/', "") == currentPath.value }
    }
    ThemedAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("/" + currentPath.value) },
        text = {
            LazyColumn(Modifier.heightIn(max = 400.dp)) {
                if (currentPath.value.isNotEmpty()) {
                    // ".." drops the last path segment: "a/b" becomes "a", and "a" becomes the
                    // root "".
                    item { RingTextButton(onClick = { currentPath.value = currentPath.value.substringBeforeLast('/', "") }) { Text("..") } }
                }
                items(folders) { folder ->
                    RingTextButton(onClick = { currentPath.value = folder.path }) { Text(folder.path.substringAfterLast('/')) }
                }
            }
        },
        confirmButton = { RingButton(onClick = { onSelect(currentPath.value) }) { ArchiveBrowserRingButtonLabel(currentPath) } },
        dismissButton = { RingTextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}
