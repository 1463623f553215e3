/*
 * Shows a custom game's page, built from its folder. The page shows the folder path, the
 * executable `CustomGameScanner` finds there, the release date from the folder's metadata and the
 * size, all loaded once per folder path. Delete stores the app id in the companion, and the
 * confirm dialog shows from `showDeleteDialog`, which `observeShowDeleteDialog` keeps. Confirming
 * clears the id and raises the shared deleting dialog. It then removes the game's files and then
 * its container on the IO dispatcher, and finally hides the dialog and either goes back or reports
 * the failure.
 */
package app.jalmetra.ui.screen.library.appscreen

import android.content.Context
import android.text.format.DateFormat
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.data.LibraryItem
import app.jalmetra.mods.deleteInstallsForApp
import app.jalmetra.ui.component.ThemedOutlinedButton
import app.jalmetra.ui.theme.ThemedAlertDialog
import app.jalmetra.utils.CustomGameScanner
import app.jalmetra.utils.GameMetadataManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A custom game's page, opened from its library card: its folder and executable, its release date
 * when the folder's metadata gives one, and its size; Play starts it, Delete removes its mod records, its files
 * (only when the app manages the folder, else just the folder's registration) and its container.
 */
class CustomGameAppScreen : BaseAppScreen() {
    /** Takes the game's mods out (the files they replaced put back) and drops their records, before its files go. */
    suspend fun cleanupNexusModsForApp(context: Context, libraryItem: LibraryItem, gameFolder: File?) {
        deleteInstallsForApp(context, libraryItem.appId, true, gameFolder ?: File(""), null)
    }

    @Composable
    fun Content(libraryItem: LibraryItem, onBack: () -> Unit, onPlay: () -> Unit) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        val folderPath = CustomGameScanner.getFolderPathFromAppId(libraryItem.appId)
        // Zero stands for no date, and only a positive value is shown.
        val releaseDate = remember { mutableLongStateOf(0L) }
        val sizeOnDisk = remember { mutableStateOf("") }
        val showDeleteDialog = remember { mutableStateOf(false) }
        // Keyed on the folder path. The metadata is read on the IO dispatcher, and the size is
        // loaded only after that read has returned.
        LaunchedEffect(folderPath) {
            withContext(Dispatchers.IO) { loadReleaseDate(folderPath, releaseDate) }
            loadSizeOnDisk(folderPath, sizeOnDisk)
        }
        // Keyed on the app id, so the delete-dialog flag follows the shared state for this game
        // only.
        LaunchedEffect(libraryItem.appId) { observeShowDeleteDialog(libraryItem, showDeleteDialog) }

        Column(Modifier.fillMaxSize()) {
            GamePageTopBar(libraryItem.name, onBack) { OptionsMenu(libraryItem) }
            KnownConfigInstallBanner(libraryItem.gameId)
            Column(Modifier.padding(horizontal = 24.dp)) {
                folderPath?.let { Text(it) }
                // Only the file name is shown, and nothing is shown when no executable is found.
                folderPath?.let { CustomGameScanner.findExecutable(File(it)) }?.let { Text(it.name) }
                // The value is formatted as milliseconds in the device's date format.
                if (releaseDate.value > 0) Text(DateFormat.getDateFormat(context).format(releaseDate.value))
                if (sizeOnDisk.value.isNotEmpty()) Text(stringResource(R.string.installed_size, sizeOnDisk.value))
                // A custom game is always treated as installed, since the game is its folder.
                WebPlayerHint(libraryItem, installed = true)
                Button(onClick = onPlay, modifier = Modifier.padding(top = 16.dp)) { Text(stringResource(R.string.play)) }
                // Sets the companion's id rather than a local flag, so the confirmation is shared
                // state across custom game pages.
                ThemedOutlinedButton(onClick = { deleteDialogAppId = libraryItem.appId }, modifier = Modifier.padding(top = 16.dp)) {
                    Text(stringResource(R.string.delete))
                }
            }
        }
        if (showDeleteDialog.value) {
            ThemedAlertDialog(
                onDismissRequest = { deleteDialogAppId = null },
                title = { Text(stringResource(R.string.custom_game_delete_title)) },
                text = { Text(stringResource(R.string.custom_game_delete_message, libraryItem.name)) },
                confirmButton = {
                    TextButton(onClick = {
                        deleteDialogAppId = null
                        setShowDeletingDialog(true)
                        scope.launch {
                            // Files are removed before the container. If file deletion throws,
                            // container deletion is skipped and the `catch` below runs.
                            try {
                                withContext(Dispatchers.IO) {
                                    // Passes the screen itself as the first argument.
                                    deleteCustomGameFiles(this@CustomGameAppScreen, context, libraryItem)
                                    deleteGameContainer(context, libraryItem)
                                }
                                // The deleting dialog is hidden before the snackbar and going
                                // back.
                                hideDeletingDialog()
                                showDeletedSnackbarAndGoBack(libraryItem, onBack)
                            } catch (e: Exception) {
                                // Any exception hides the deleting dialog and is reported. The
                                // page stays open.
                                hideDeletingDialog()
                                showDeleteFailure(e)
                            }
                        }
                    }) { Text(stringResource(R.string.delete)) }
                },
                dismissButton = { TextButton(onClick = { deleteDialogAppId = null }) { Text(stringResource(R.string.cancel)) } },
            )
        }
        // This dialog has no buttons and ignores dismiss requests, so it can only be closed by
        // `setShowDeletingDialog(false)` or `hideDeletingDialog`.
        if (deletingDialogShown) {
            ThemedAlertDialog(
                onDismissRequest = {},
                confirmButton = {},
                title = { Text(stringResource(R.string.deleting)) },
                text = { CircularProgressIndicator() },
            )
        }
    }

    /**
     * A null path leaves `releaseDate` unchanged. A folder with no metadata, or metadata without a
     * date, sets it to 0, which hides the date.
     */
    private fun loadReleaseDate(gameFolderPath: String?, releaseDate: MutableState<Long>) {
        gameFolderPath?.let {
            val file = File(it)
            val gameMetadata = GameMetadataManager.read(file)
            releaseDate.value = gameMetadata?.releaseDate ?: 0L
        }
    }

    /**
     * Companion state is shared by every instance, so only one custom game's delete confirmation
     * can be pending at a time.
     */
    companion object {
        /** The game whose delete confirmation shows, one at a time. */
        private var deleteDialogAppId by mutableStateOf<String?>(null)

        /** The deleting-progress dialog, shared by every custom game's page. */
        private var deletingDialogShown by mutableStateOf(false)

        /**
         * True only for the game whose id was stored by its Delete button, and false for every
         * game once the id is cleared.
         */
        fun shouldShowDeleteDialog(appId: String): Boolean = deleteDialogAppId == appId

        fun setShowDeletingDialog(show: Boolean) {
            deletingDialogShown = show
        }
    }
}
