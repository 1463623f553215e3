package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.R
import app.jalmetra.mods.ResolvedModTargetRoot
import app.jalmetra.ui.component.RingTextButton
import app.jalmetra.ui.theme.ThemedAlertDialog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A folder in the destination browser; a [virtual] one is made by the user and comes to be when files are placed in it. */
internal data class DestinationBrowserEntry(val file: File, val virtual: Boolean)

/** The browsed folder's path from its root, each part a step back up. */
@Composable
internal fun DestinationBreadcrumb(root: ResolvedModTargetRoot, dir: File, onNavigate: (File) -> Unit) {
    val parts = generateSequence(dir) { it.parentFile }.takeWhile { it.path.startsWith(root.dir.path) && it != root.dir }.toList().reversed()
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
        RingTextButton(onClick = { onNavigate(root.dir) }) { Text(root.type.name) }
        parts.forEach { part ->
            Text("/")
            RingTextButton(onClick = { onNavigate(part) }) { Text(part.name) }
        }
    }
}

@Composable
internal fun DestinationBrowserTools(
    compactHeight: Boolean,
    query: String,
    onQueryChange: (String) -> Unit,
    showHidden: Boolean,
    onShowHiddenChange: (Boolean) -> Unit,
    readOnly: Boolean,
    onNewFolder: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = if (compactHeight) 4.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedTextField(query, onQueryChange, Modifier.weight(1f), singleLine = true, placeholder = { Text(stringResource(R.string.nexus_filter_folders)) })
        Checkbox(checked = showHidden, onCheckedChange = onShowHiddenChange)
        Text(stringResource(R.string.nexus_show_hidden))
        if (!readOnly) RingTextButton(onClick = onNewFolder) { Text(stringResource(R.string.nexus_new_folder)) }
    }
}

/**
 * Picks the folder a recipe places its files in: one of the target roots, then a folder under it
 * (or a new one), starting where [currentDraft] points.
 */
@Composable
internal fun ContainerDestinationPickerDialog(
    roots: List<ResolvedModTargetRoot>,
    installNamesById: Map<String, String>,
    selectedInstallId: String,
    currentDraft: RecipeDraft,
    onDismiss: () -> Unit,
    onSelect: (RecipeDraft) -> Unit,
) {
    val startRoot = roots.firstOrNull { it.type.name == currentDraft.targetRoot }
    val currentRootName = remember { mutableStateOf(startRoot?.type?.name) }
    val currentDir = remember { mutableStateOf(startRoot?.let { File(it.dir, currentDraft.targetRelativePath) }) }
    val selectedDestination = remember { mutableStateOf(currentDir.value) }
    val query = remember { mutableStateOf("") }
    val showHidden = remember { mutableStateOf(false) }
    val newFolderName = remember { mutableStateOf("") }
    val showNewFolderDialog = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val browserEntries = remember { mutableStateOf(emptyList<DestinationBrowserEntry>()) }
    val virtualDirs = remember { mutableStateListOf<File>() }
    LaunchedEffect(currentDir.value, query.value, showHidden.value, virtualDirs.size) {
        val dir = currentDir.value ?: return@LaunchedEffect
        loading.value = true
        browserEntries.value = withContext(Dispatchers.IO) {
            val onDisk = dir.listFiles().orEmpty().filter { it.isDirectory }.map { DestinationBrowserEntry(it, false) }
            (onDisk + virtualDirs.filter { it.parentFile == dir && !it.exists() }.map { DestinationBrowserEntry(it, true) })
                .filter { showHidden.value || !it.file.name.startsWith(".") }
                .filter { it.file.name.contains(query.value, ignoreCase = true) }
                .sortedBy { it.file.name.lowercase() }
        }
        loading.value = false
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            ContainerDestinationPickerDialogContent(
                LocalConfiguration.current.screenHeightDp < 480, false, roots, currentRootName, currentDir, selectedDestination,
                installNamesById, selectedInstallId, roots.firstOrNull { it.type.name == currentRootName.value }, query, showHidden,
                newFolderName, showNewFolderDialog, loading, browserEntries, onDismiss, onSelect, currentDraft,
            )()
        }
    }
    if (showNewFolderDialog.value) {
        ThemedAlertDialog(
            onDismissRequest = { showNewFolderDialog.value = false },
            confirmButton = {
                RingTextButton(onClick = {
                    showNewFolderDialog.value = false
                    val folder = File(currentDir.value, newFolderName.value.trim())
                    virtualDirs += folder
                    currentDir.value = folder
                    selectedDestination.value = folder
                }, enabled = newFolderName.value.isNotBlank() && '/' !in newFolderName.value) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = { RingTextButton(onClick = { showNewFolderDialog.value = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.nexus_new_folder)) },
            text = { OutlinedTextField(newFolderName.value, { newFolderName.value = it }, singleLine = true) },
        )
    }
}
