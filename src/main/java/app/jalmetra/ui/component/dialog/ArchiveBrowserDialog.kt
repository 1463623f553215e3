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
    val currentPath = remember { mutableStateOf(initialPath.trim('/')) }
    val folders = remember(entries, currentPath.value) {
        val prefix = prefixOf(currentPath.value)
        entries.mapNotNull { entry ->
            val rest = entry.path.trim('/').takeIf { it.startsWith(prefix) }?.removePrefix(prefix) ?: return@mapNotNull null
            if ('/' in rest) rest.substringBefore('/') else rest.takeIf { entry.directory && it.isNotEmpty() }
        }.distinct().sortedBy { it.lowercase() }
    }
    ThemedAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("/" + currentPath.value) },
        text = {
            LazyColumn(Modifier.heightIn(max = 400.dp)) {
                if (currentPath.value.isNotEmpty()) {
                    item { RingTextButton(onClick = { currentPath.value = currentPath.value.substringBeforeLast('/', "") }) { Text("..") } }
                }
                items(folders) { name ->
                    RingTextButton(onClick = { currentPath.value = prefixOf(currentPath.value) + name }) { Text(name) }
                }
            }
        },
        confirmButton = { RingButton(onClick = { onSelect(currentPath.value) }) { ArchiveBrowserRingButtonLabel(currentPath) } },
        dismissButton = { RingTextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
    )
}

private fun prefixOf(path: String) = if (path.isEmpty()) "" else "$path/"
