/*
 * Shows a full-screen dialog where the user picks documents from the device, chooses a destination
 * folder among the game's files, and starts copying them there. ImportFilesDialog owns every piece
 * of state in remembered holders and passes the holders, not their values, down to
 * ImportFilesDialogContent, which draws from them and writes back from click handlers; startImport
 * receives the same holders. A non-null importJob is what marks an import as running: while it is
 * set, the controls are disabled, a cancel action is offered and dismissing is ignored. The start
 * button becomes active only after at least one file is picked and the browser has a current
 * folder.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.R
import app.jalmetra.mods.ModTargetRootType
import app.jalmetra.mods.ResolvedModTargetRoot
import app.jalmetra.ui.component.RingButton
import app.jalmetra.ui.component.ringClickable
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.utils.ContainerFileImporter
import app.jalmetra.utils.FormatUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Takes the state holders and flags from ImportFilesDialog, reads them to draw, and writes to them
 * from click handlers, so each change recomposes through the caller's remembered state. importing
 * and folder arrive already derived by the caller, from importJob and browser.current.
 */
@Composable
private fun ImportFilesDialogContent(
    root: ResolvedModTargetRoot,
    gameName: String,
    browser: ContainerFolderBrowserState,
    selectedFiles: SnapshotStateList<ContainerFileImporter.PendingFile>,
    replaceExisting: MutableState<Boolean>,
    importCount: MutableIntState,
    progressIndex: MutableIntState,
    progressFileName: MutableState<String>,
    progressBytes: MutableLongState,
    progressTotal: MutableLongState,
    errorMessage: MutableState<String?>,
    failedNames: MutableState<List<String>>,
    importJob: MutableState<Job?>,
    pickerLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    importing: Boolean,
    folder: File?,
    scope: CoroutineScope,
    context: Context,
    dismiss: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize(),
    ) {
        // The header gets !importing along with dismiss, so its close control follows the same
        // lock as dismissal while an import runs.
        ContainerFilesDialogHeader(
            Icons.Filled.UploadFile,
            stringResource(R.string.import_files_title),
            gameName,
            !importing,
            dismiss,
        )
        HorizontalDivider()

        // weight(1f) gives the scrolling body all height left under the header and divider, so a
        // long folder list or failure list scrolls inside the dialog instead of pushing content
        // off the screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            ContainerFilesSection(Icons.Filled.UploadFile, stringResource(R.string.import_files_step_choose_files), stringResource(R.string.import_files_pick_hint)) {
                @OptIn(ExperimentalLayoutApi::class)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    RingButton(
                        onClick = {
                            pickerLauncher.launch(arrayOf("*/*"))
                        },
                        enabled = !importing,
                    ) {
                        Icon(Icons.Filled.UploadFile, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.import_files_pick))
                    }
                    // Clear empties only the pending selection; it is disabled when there is
                    // nothing to clear or an import is running.
                    RingButton(
                        onClick = {
                            selectedFiles.clear()
                        },
                        enabled = !importing && selectedFiles.isNotEmpty(),
                    ) {
                        Text(stringResource(R.string.import_files_clear))
                    }
                }
            }

            ContainerFilesSection(Icons.Filled.Folder, stringResource(R.string.import_files_step_choose_destination), stringResource(R.string.import_files_destination_hint)) {
                // Each option sets browser.mode; the caller reads that mode to choose which root
                // the import resolves against, so the option changes both the listed folders and
                // the ResolvedModTargetRoot handed to startImport.
                RadioOption(
                    selected = browser.mode == ContainerFilesAuthoringMode.PRESET,
                    enabled = !importing,
                    label = stringResource(R.string.container_files_browser_preset_name),
                    detail = stringResource(R.string.container_files_browser_preset_detail),
                    onSelect = { browser.mode = ContainerFilesAuthoringMode.PRESET },
                )
                RadioOption(
                    selected = browser.mode == ContainerFilesAuthoringMode.GAME_SAVES,
                    enabled = !importing,
                    label = stringResource(R.string.container_files_browser_saves_name),
                    detail = stringResource(R.string.container_files_browser_saves_detail),
                    onSelect = { browser.mode = ContainerFilesAuthoringMode.GAME_SAVES },
                )
                RadioOption(
                    selected = browser.mode == ContainerFilesAuthoringMode.CONTAINER,
                    enabled = !importing,
                    label = stringResource(R.string.container_files_browser_container_name),
                    detail = stringResource(R.string.container_files_browser_container_detail),
                    onSelect = { browser.mode = ContainerFilesAuthoringMode.CONTAINER },
                )
                HorizontalDivider(Modifier.padding(vertical = 2.dp))
                // Up is disabled both during an import and whenever browser.canGoUp is false, so
                // this row cannot move the browser above where it allows.
                RingClickableRow(
                    enabled = !importing && browser.canGoUp,
                    shape = PluviaTheme.shape(8.dp),
                    shortName = stringResource(R.string.container_files_up),
                    onClick = { browser.goUp() },
                ) { focusRingBorder ->
                    Row(
                        Modifier
                            .let(focusRingBorder)
                            .fillMaxWidth()
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(10.dp))
                        Text(stringResource(R.string.container_files_up), fontWeight = FontWeight.Medium)
                    }
                }
                browser.visibleChildren.forEach { child ->
                    key(child.name) {
                        // Wrapped in key(child.name) so each row keeps its identity by name when
                        // the list changes; a click calls browser.select, which can change
                        // browser.current and with it the folder passed to this composable.
                        RingClickableRow(
                            enabled = !importing,
                            shape = PluviaTheme.shape(8.dp),
                            shortName = child.displayName,
                            onClick = { browser.select(child) },
                        ) { focusRingBorder ->
                            Row(
                                Modifier
                                    .let(focusRingBorder)
                                    .fillMaxWidth()
                                    .padding(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(Icons.Filled.Folder, contentDescription = null, modifier = Modifier.size(18.dp))
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(child.displayName, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                }
                                Spacer(Modifier.width(8.dp))
                                // The badge reads child.complete to choose between the existing
                                // and the partially existing label.
                                Text(
                                    if (child.complete) stringResource(R.string.container_files_badge_existing) else stringResource(R.string.container_files_badge_partial_existing),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelMedium,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
            }

            // The whole row toggles the flag through ringClickable and the Checkbox writes the
            // same state, so tapping either keeps both in step; both are disabled while importing.
            Row(
                modifier = Modifier
                    .ringClickable(!importing, PluviaTheme.shape(8.dp)) {
                        replaceExisting.value = !replaceExisting.value
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = replaceExisting.value,
                    onCheckedChange = { replaceExisting.value = it },
                    enabled = !importing,
                )
                Text(stringResource(R.string.import_files_replace_existing))
            }

            // While a job exists, the summary and start button give way to the progress row.
            if (importing) {
                // Clamped to at least 1 so the division below never divides by zero before
                // importCount has been set.
                val total = maxOf(importCount.intValue, 1)
                val currentIndex = progressIndex.intValue
                val bytesTotal = progressTotal.longValue
                // Progress inside the current file; a total of zero or below, such as the initial
                // -1, gives 0 instead of a division, and coerceIn caps a byte count that
                // overshoots the total at 1.
                val currentFileFraction = if (bytesTotal > 0L) (progressBytes.longValue.toFloat() / bytesTotal).coerceIn(0f, 1f) else 0f
                // progressIndex is zero-based, so the label shows it plus one: index 1 of 4 files
                // gives the arguments 2 and 4.
                val fileLabel = stringResource(R.string.import_files_progress, currentIndex + 1, total)
                // Whole-run progress counts finished files plus the share of the current one:
                // index 1, 50 of 200 bytes and 4 files give (1 + 0.25) / 4 = 0.3125.
                val globalFraction = (currentIndex.toFloat() + currentFileFraction) / total.toFloat()
                // The cancel action cancels whatever job is stored in importJob; with no job
                // stored it does nothing.
                ContainerFilesProgressRow(
                    fileLabel,
                    globalFraction,
                    progressFileName.value,
                    { importJob.value?.cancel() },
                )
            } else {
                // Cases are checked in order: no files, then a chosen folder, then files with no
                // folder yet, for which only the count and total size are shown.
                val summary = when {
                    selectedFiles.isEmpty() -> stringResource(R.string.container_files_none_selected)
                    // With a folder chosen, the summary names the destination through
                    // browser.displayPath rather than the raw file path.
                    folder != null -> stringResource(R.string.import_files_copy_summary, selectedFiles.size, browser.displayPath(folder))
                    else -> {
                        // Files whose size is zero or below are left out of the sum, so the figure
                        // covers only positive known sizes: sizes 100, -1 and 300 give 400.
                        val knownSize = selectedFiles.filter { it.size > 0L }.sumOf { it.size }
                        stringResource(R.string.import_files_selection_summary, selectedFiles.size, FormatUtils.formatBytes(knownSize))
                    }
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        summary,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(12.dp))
                    // Every holder is passed by reference so startImport can write progress,
                    // errors and failures and set or clear importJob, which switches this screen
                    // between its idle and importing layouts.
                    RingButton(
                        onClick = {
                            startImport(
                                root = root,
                                folder = folder,
                                selectedFiles = selectedFiles,
                                context = context,
                                browser = browser,
                                scope = scope,
                                errorMessage = errorMessage,
                                failedNames = failedNames,
                                importCount = importCount,
                                progressIndex = progressIndex,
                                progressFileName = progressFileName,
                                progressBytes = progressBytes,
                                progressTotal = progressTotal,
                                replaceExisting = replaceExisting,
                                importJob = importJob,
                            )
                        },
                        enabled = selectedFiles.isNotEmpty() && folder != null,
                    ) {
                        Text(stringResource(R.string.import_files_start))
                    }
                }
            }

            // Shown whenever errorMessage holds a value, whether or not an import is running.
            errorMessage.value?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                )
            }

            // Lists each name in failedNames under a header; nothing is drawn while the list is
            // empty.
            if (failedNames.value.isNotEmpty()) {
                Column {
                    Text(
                        stringResource(R.string.import_files_failed_header),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    failedNames.value.forEach { name ->
                        Text(
                            name,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Fullscreen dialog that copies files picked on the device into a folder of the game: its own
 * folder ([gameRootDir]), its save folders or the Windows drive of [winePrefix].
 */
@Composable
fun ImportFilesDialog(
    visible: Boolean,
    gameName: String,
    gameRootDir: File?,
    winePrefix: String,
    onDismissRequest: () -> Unit,
) {
    // Returning before any remember call drops the state below while the dialog is hidden, so
    // reopening starts with an empty selection, the replace flag off and progress reset.
    if (!visible) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The browser is created with foldersOnly = true; its current folder becomes the import
    // destination passed below.
    val browser = rememberContainerFolderBrowserState(gameRootDir, winePrefix, foldersOnly = true)
    val selectedFiles = remember { mutableStateListOf<ContainerFileImporter.PendingFile>() }
    val replaceExisting = remember { mutableStateOf(false) }
    val importCount = remember { mutableIntStateOf(0) }
    val progressIndex = remember { mutableIntStateOf(0) }
    val progressFileName = remember { mutableStateOf("") }
    val progressBytes = remember { mutableLongStateOf(0L) }
    // -1 marks an unknown total, which the progress math in the content treats as zero progress
    // within the file.
    val progressTotal = remember { mutableLongStateOf(-1L) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val failedNames = remember { mutableStateOf<List<String>>(emptyList()) }
    val importJob = remember { mutableStateOf<Job?>(null) }
    // The callback appends only URIs not already in the selection, comparing by uri, so picking a
    // document that is already listed adds nothing; each new URI becomes a PendingFile through
    // ContainerFileImporter.pendingFile.
    val pickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        selectedFiles += uris.filter { uri -> selectedFiles.none { it.uri == uri } }.map { ContainerFileImporter.pendingFile(context, it) }
    }
    // Derived from importJob on every recomposition, so setting or clearing the job is enough to
    // lock or unlock the whole dialog.
    val importing = importJob.value != null
    // The game's own folder is the mods' game root; saves and the drive lie in the Wine prefix.
    val root = if (browser.mode == ContainerFilesAuthoringMode.PRESET || winePrefix.isEmpty()) {
        ResolvedModTargetRoot(ModTargetRootType.GAME_DIR, gameRootDir ?: File(""))
    } else {
        ResolvedModTargetRoot(ModTargetRootType.WINEPREFIX, File(winePrefix))
    }
    // The dialog's own dismiss request and the header's close both go through this guard, so back
    // presses and taps outside are ignored while importing.
    val dismiss = { if (!importing) onDismissRequest() }
    // usePlatformDefaultWidth = false lets the Surface fill the whole screen instead of the
    // platform's default dialog width.
    Dialog(onDismissRequest = dismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            // browser.current is passed as folder; while it is null there is no destination, which
            // keeps the start button disabled.
            ImportFilesDialogContent(
                root, gameName, browser, selectedFiles, replaceExisting, importCount, progressIndex, progressFileName,
                progressBytes, progressTotal, errorMessage, failedNames, importJob, pickerLauncher, importing,
                browser.current, scope, context, dismiss,
            )
        }
    }
}
