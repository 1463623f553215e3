/*
 * Shows a fullscreen browser of container files and copies the chosen ones out through
 * ContainerFileExporter. The selection lives in a state map, and a launched coroutine job marks an
 * export as running. The exporter's progress callback writes into state holders that the content
 * composable reads. Below Android Q the write-storage permission is requested first, and export
 * goes ahead only once it is granted. While the job is set, the dialog ignores dismiss requests.
 */
package app.jalmetra.ui.component.dialog

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import app.jalmetra.R
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.ContainerFileExporter
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Fullscreen browser for picking files and folders to copy out of the
 * container. Everything under [winePrefix] plus the game install is reachable.
 */
@Composable
fun ExportFilesDialog(
    visible: Boolean,
    gameName: String,
    gameRootDir: File?,
    winePrefix: String,
    onDismissRequest: () -> Unit,
) {
    // Returning before any remember call means hiding the dialog drops selection, progress and
    // error state, so the next show starts fresh.
    if (!visible) return

    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val browser = rememberContainerFolderBrowserState(gameRootDir, winePrefix)

    // Files picked for export, keyed by file.
    val selectedFiles = remember { mutableStateMapOf<File, Long>() }
    val failedNames = remember { mutableStateOf<List<String>>(emptyList()) }
    val permissionDenied = remember { mutableStateOf(false) }

    val destinationLabel = remember(gameName) { ContainerFileExporter.destinationLabel(gameName) }

    val exportJob = remember { mutableStateOf<Job?>(null) }
    val exportCount = remember { mutableIntStateOf(0) }
    val progressIndex = remember { mutableIntStateOf(0) }
    val progressFileName = remember { mutableStateOf("") }
    val progressBytes = remember { mutableLongStateOf(0L) }
    // Reset to -1 before each export and stays -1 until the first progress callback reports a
    // total.
    val progressTotal = remember { mutableLongStateOf(-1L) }
    // Derived from the job's presence. The finally block clears the job on success, cancellation
    // or error, so every outcome ends the exporting state.
    val exporting = exportJob.value != null

    // Does nothing on an empty selection. The keys are copied into a new sorted list, so later
    // selection changes don't alter the running export. For example, picks "b.txt" and "A.sav"
    // export as "A.sav" then "b.txt".
    fun startExport() {
        if (selectedFiles.isEmpty()) return
        failedNames.value = emptyList()
        permissionDenied.value = false
        val toExport = selectedFiles.keys
            .sortedWith { a, b -> String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name) }
        exportCount.intValue = toExport.size
        progressIndex.intValue = 0
        progressFileName.value = ""
        progressBytes.longValue = 0L
        progressTotal.longValue = -1L
        // Storing the job makes exporting true on the next recomposition, and the job is handed to
        // the content composable.
        exportJob.value = scope.launch {
            try {
                val result = ContainerFileExporter.export(
                    context = context,
                    files = toExport,
                    gameName = gameName,
                ) { index, name, copied, total ->
                    progressIndex.intValue = index
                    progressFileName.value = name
                    progressBytes.longValue = copied
                    progressTotal.longValue = total
                }
                // With 3 copied and 1 failed, this yields the saved sentence and the failed-count
                // sentence joined by ". ". With no failures, only the first sentence is shown.
                val message = buildList {
                    add(
                        context.getString(
                            R.string.export_files_saved_result,
                            result.copied,
                            result.destinationLabel,
                        ),
                    )
                    if (result.failed.isNotEmpty()) {
                        add(context.getString(R.string.container_files_result_failed, result.failed.size))
                    }
                }.joinToString(". ")
                SnackbarManager.show(message)
                // Failed names are kept for display. The selection is cleared only after the
                // exporter returns normally.
                failedNames.value = result.failed
                selectedFiles.clear()
            } catch (e: CancellationException) {
                SnackbarManager.show(context.getString(R.string.export_files_cancelled))
                throw e
            } finally {
                exportJob.value = null
                // Refreshes the listing after any outcome, so files changed by the copy show their
                // current state.
                browser.refresh()
            }
        }
    }

    // Asks for the storage permission when it is still missing.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            startExport()
        } else {
            // The export is not started and the flag is passed to the content, so the denial can
            // be reported there.
            permissionDenied.value = true
        }
    }

    val requestExport = remember(context, permissionLauncher, scope, gameName, browser) {
        {
            // The permission is checked only on devices below Android Q. From Q onward, export
            // starts without asking.
            val needsPermission =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    ) != PackageManager.PERMISSION_GRANTED
            if (needsPermission) {
                permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                startExport()
            }
        }
    }

    // Both the window's dismiss request and the content's close action go through this guard, so
    // neither can close the dialog mid-export.
    val dismiss = {
        if (!exporting) onDismissRequest()
    }

    // Fullscreen dialog window on top of the current screen.
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Fullscreen surface in the theme's background colour.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            // The state holders themselves are passed rather than their values, so the content can
            // read live progress and change the selection.
            ExportFilesDialogContent(
                gameName = gameName,
                exporting = exporting,
                onDismiss = dismiss,
                browser = browser,
                selectedFiles = selectedFiles,
                exportCount = exportCount,
                progressTotal = progressTotal,
                progressBytes = progressBytes,
                progressIndex = progressIndex,
                progressFileName = progressFileName,
                exportJob = exportJob,
                destinationLabel = destinationLabel,
                requestExport = requestExport,
                permissionDenied = permissionDenied,
                failedNames = failedNames,
            )
        }
    }
}
