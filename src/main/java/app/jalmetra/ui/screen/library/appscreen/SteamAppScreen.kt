package app.jalmetra.ui.screen.library.appscreen

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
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
import app.jalmetra.service.SteamService
import app.jalmetra.service.download.GameDownloadService
import app.jalmetra.service.download.SteamDownloadMode
import app.jalmetra.ui.data.Achievement
import app.jalmetra.ui.screen.library.AchievementsRowContent
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.ui.util.exportSteamSaves
import app.jalmetra.ui.util.importSteamSaves
import app.jalmetra.ui.component.ThemedOutlinedButton
import app.jalmetra.ui.component.dialog.WorkshopManagerDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A Steam game's page, opened from its library card: whether it is installed and its size; Install
 * (the account's game from the Steam session, see [SteamService.downloadApp]) with its progress and
 * Pause (Install then goes on from the files already whole); Play; Uninstall, which forgets the
 * install record and deletes the files the app downloaded (a folder the import activity took in is
 * the user's own, and stays); a newer manifest of the installed branch shows the update banner; the
 * game's achievements, the player's first. Its options menu exports the game's saves to an archive
 * and imports one back ([exportSteamSaves], [importSteamSaves]), and opens the Workshop manager.
 */
class SteamAppScreen : BaseAppScreen() {
    /** The save archive pickers, which [Content] registers for the menu's save actions. */
    private var exportSavesPicker: ((String) -> Unit)? = null
    private var importSavesPicker: (() -> Unit)? = null

    /** Whether the Workshop manager shows. */
    private val workshopOpen = mutableStateOf(false)

    override val menuActions = listOf<Pair<Int, suspend (Context, LibraryItem) -> Unit>>(
        R.string.option_export_saves to { _, item -> exportSavesPicker?.invoke("${item.name} saves.zip") },
        R.string.option_import_saves to { _, _ -> importSavesPicker?.invoke() },
        R.string.option_workshop to { _, _ -> workshopOpen.value = true },
    )

    /** The provider of the launch that plays the game (EA, Rockstar, Ubisoft or Steam itself) keeps its backups. */
    override suspend fun saveBackupProvider(context: Context, libraryItem: LibraryItem) =
        resolveSaveBackupTargetProvider(context, libraryItem, libraryItem.gameId)

    /** An installed game's update follows (saveContainerConfig): only changed depots are fetched. */
    override suspend fun onContainerSaved(libraryItem: LibraryItem) {
        if (SteamService.resumeModeFor(libraryItem.gameId) == SteamDownloadMode.UPDATE) saveContainerConfig(libraryItem)
    }

    /** Runs a save transfer and says how many files it moved, or why it failed. */
    private suspend fun transferSaves(context: Context, done: Int, transfer: suspend () -> Int) {
        runCatching { transfer() }
            .onSuccess { SnackbarManager.show(context.getString(done, it)) }
            .onFailure { SnackbarManager.show(context.getString(R.string.saves_transfer_failed, it.message.orEmpty())) }
    }

    @Composable
    fun Content(libraryItem: LibraryItem, onBack: () -> Unit, onPlay: () -> Unit) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        val appId = libraryItem.gameId
        val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
            uri?.let { scope.launch { transferSaves(context, R.string.saves_exported) { exportSteamSaves(context, it, appId) } } }
        }
        val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            uri?.let { scope.launch { transferSaves(context, R.string.saves_imported) { importSteamSaves(context, it, appId) } } }
        }
        exportSavesPicker = exportLauncher::launch
        importSavesPicker = { importLauncher.launch(arrayOf("application/zip")) }
        val sizeOnDisk = remember { mutableStateOf("") }
        var installed by remember { mutableStateOf(false) }
        var updatePending by remember { mutableStateOf(false) }
        var reload by remember { mutableIntStateOf(0) }
        LaunchedEffect(reload) {
            installed = withContext(Dispatchers.IO) { SteamService.getInstalledApp(appId)?.isDownloaded == true }
            if (installed) loadSizeOnDisk(SteamService.getAppDirPath(appId), sizeOnDisk)
            updatePending = withContext(Dispatchers.IO) { SteamService.isUpdatePending(context, appId) }
        }
        // A Workshop download the app's end (or a failed item) left unfinished goes on.
        LaunchedEffect(appId) {
            val dao = SteamService.instance?.appDao
            if (dao?.isWorkshopDownloadPending(appId) == true) resumeWorkshopDownload(dao, appId, context.applicationContext)
        }
        if (workshopOpen.value) WorkshopManagerDialog(appId) { workshopOpen.value = false }
        var achievements by remember { mutableStateOf(emptyList<Achievement>()) }
        LaunchedEffect(appId) { achievements = SteamService.fetchAchievementsForDisplay(appId).orEmpty().sortedByDescending { it.unlocked } }
        val (download, progress) = followDownload(appId, { GameDownloadService.getDownloadInfo(appId) }) { reload++ }
        StorePage(libraryItem, onBack, download, progress, installed, sizeOnDisk.value, updatePending, onUpdate = { scope.launch { onUpdateClick(libraryItem) } }) {
            if (download != null) {
                ThemedOutlinedButton(
                    onClick = { scope.launch { GameDownloadService.removeDownload(context, appId) } },
                    modifier = Modifier.padding(top = 16.dp),
                ) { Text(stringResource(R.string.pause_download)) }
            } else if (installed) {
                Button(onClick = onPlay, modifier = Modifier.padding(top = 16.dp)) { Text(stringResource(R.string.play)) }
                ThemedOutlinedButton(
                    onClick = { scope.launch { withContext(Dispatchers.IO) { GameDownloadService.uninstall(context, appId) }; reload++ } },
                    modifier = Modifier.padding(top = 16.dp),
                ) { Text(stringResource(R.string.uninstall)) }
            } else {
                Button(onClick = { scope.launch { onPauseResumeClick(appId) } }, modifier = Modifier.padding(top = 16.dp)) {
                    Text(stringResource(R.string.install))
                }
            }
            if (achievements.isNotEmpty()) BoxWithConstraints(Modifier.padding(top = 16.dp)) { AchievementsRowContent(achievements) }
        }
    }
}
