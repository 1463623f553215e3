package app.jalmetra.ui.screen.library.appscreen

import android.content.Context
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
import app.jalmetra.data.GOGGame
import app.jalmetra.data.GameSource
import app.jalmetra.data.LibraryItem
import app.jalmetra.service.gog.GOGCloudSavesManager
import app.jalmetra.service.gog.GOGService
import app.jalmetra.store.StorePageTarget
import app.jalmetra.store.open
import app.jalmetra.ui.component.ThemedOutlinedButton
import app.jalmetra.ui.component.dialog.ExportFilesDialog
import app.jalmetra.ui.component.dialog.GOGGameManagerDialog
import app.jalmetra.ui.component.dialog.OptimizeDialog
import app.jalmetra.ui.data.GameDisplayInfo
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.CloudSaveBackupManager
import app.jalmetra.utils.ContainerUtils
import java.io.File
import kotlinx.coroutines.launch

/** True while an uninstall runs; [finalizeUninstall] clears it however the uninstall ends. */
internal var uninstalling by mutableStateOf(false)
    private set

/** Ends an uninstall: the page's buttons work again. */
internal fun finalizeUninstall() {
    uninstalling = false
}

/**
 * A GOG game's page, opened from its library row: whether it is installed and the space it takes,
 * Install (the DLC picker, then [GOGService.downloadGame]) and, while it is installed or
 * downloading, Uninstall ([confirmUninstall]). An installed game has Play ([onPlay]), Export files
 * ([ExportFilesDialog]) and Optimize ([OptimizeDialog]), and a newer build on GOG shows the update
 * banner, and Open store page shows it on GOG. The page follows the game's download and install events.
 * Its options menu adds Force cloud sync ([forceCloudSync]) and the restore of the backups a sync takes.
 */
class GOGAppScreen : BaseAppScreen() {
    override suspend fun saveBackupProvider(context: Context, libraryItem: LibraryItem) = CloudSaveBackupManager.PROVIDER_GOG

    override val menuActions = listOf(R.string.option_force_cloud_sync to ::forceCloudSyncFromMenu)

    companion object {
        /** Syncs the game's cloud saves with GOG and says how it went. */
        suspend fun forceCloudSync(context: Context, appId: String) {
            val synced = forceCloudSyncResult(GOGCloudSavesManager::syncCloudSaves, context, appId)
            SnackbarManager.show(context.getString(if (synced) R.string.gog_cloud_sync_done else R.string.gog_cloud_sync_failed))
        }
    }

    @Composable
    fun Content(libraryItem: LibraryItem, onBack: () -> Unit, onPlay: () -> Unit) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        val gameId = libraryItem.gameId.toString()
        val gogGame = remember { mutableStateOf<GOGGame?>(null) }
        val sizeOnDisk = remember { mutableStateOf("") }
        var reload by remember { mutableIntStateOf(0) }
        var installDialog by remember { mutableStateOf(false) }
        var updatePending by remember { mutableStateOf(false) }
        var exportOpen by remember { mutableStateOf(false) }
        var optimizeOpen by remember { mutableStateOf(false) }
        // Games have no container language before their first launch: GOG's English depots.
        val startDownload = { dlcIds: Set<String> ->
            GOGService.downloadGame(gameId, "english", dlcIds).onFailure { SnackbarManager.show(it.message ?: "") }
        }

        LaunchedEffect(reload) {
            loadGogGame(gameId, gogGame)
            val game = gogGame.value?.takeIf { it.isInstalled }
            game?.let { loadSizeOnDisk(it.installPath, sizeOnDisk) }
            updatePending = game != null && GOGService.isUpdatePending(gameId, File(game.installPath))
        }
        val (download, progress) = followDownload(libraryItem.gameId, { GOGService.getDownloadInfo(gameId) }) { reload++ }

        val installed = gogGame.value?.isInstalled == true
        // An update downloads the newest build again, with the DLC that are installed.
        StorePage(libraryItem, onBack, download, progress, installed, sizeOnDisk.value, updatePending,
            onUpdate = { startDownload(gogGame.value?.installedDlcIds.orEmpty().toSet()) }) {
            if (installed) {
                Button(onClick = onPlay, modifier = Modifier.padding(top = 16.dp)) { Text(stringResource(R.string.play)) }
            }
            if (installed || download != null) {
                ThemedOutlinedButton(
                    onClick = {
                        uninstalling = true
                        scope.launch { confirmUninstall(gameId, context, libraryItem) }
                    },
                    enabled = !uninstalling,
                    modifier = Modifier.padding(top = 16.dp),
                ) { Text(stringResource(R.string.uninstall)) }
                if (installed) {
                    ThemedOutlinedButton(onClick = { exportOpen = true }, modifier = Modifier.padding(top = 8.dp)) {
                        Text(stringResource(R.string.export_files))
                    }
                    ThemedOutlinedButton(onClick = { optimizeOpen = true }, modifier = Modifier.padding(top = 8.dp)) {
                        Text(stringResource(R.string.option_optimize))
                    }
                }
            } else {
                Button(onClick = { installDialog = true }, modifier = Modifier.padding(top = 16.dp)) {
                    Text(stringResource(R.string.install))
                }
            }
            // GOG has no store app here: its web page.
            gogGame.value?.slug?.takeIf { it.isNotEmpty() }?.let { slug ->
                ThemedOutlinedButton(
                    onClick = { StorePageTarget.WebOnly(GameSource.GOG, "https://www.gog.com/en/game/$slug").open(context) },
                    modifier = Modifier.padding(top = 8.dp),
                ) { Text(stringResource(R.string.option_open_store_page)) }
            }
        }
        GOGGameManagerDialog(
            visible = installDialog,
            isInstalled = installed,
            onGetDisplayInfo = { GameDisplayInfo(libraryItem.name, libraryItem.gameId) },
            onGetLanguage = { "english" },
            onInstall = { dlcIds ->
                installDialog = false
                startDownload(dlcIds)
            },
            onDismissRequest = { installDialog = false },
        )
        ExportFilesDialog(
            visible = exportOpen,
            gameName = libraryItem.name,
            gameRootDir = gogGame.value?.installPath?.takeIf { it.isNotEmpty() }?.let(::File),
            // The container's Wine prefix, once the game has a container.
            winePrefix = if (exportOpen && ContainerUtils.hasContainer(context, libraryItem.appId)) {
                File(ContainerUtils.getContainer(context, libraryItem.appId).rootDir, ".wine").path
            } else {
                ""
            },
            onDismissRequest = { exportOpen = false },
        )
        if (optimizeOpen) OptimizeDialog(libraryItem.appId, onDismiss = { optimizeOpen = false }, gameName = libraryItem.name)
    }
}
