package app.jalmetra.ui.screen.library.appscreen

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
import app.jalmetra.data.EpicGame
import app.jalmetra.data.LibraryItem
import app.jalmetra.service.epic.EpicConstants
import app.jalmetra.service.epic.EpicService
import app.jalmetra.ui.component.ThemedOutlinedButton
import app.jalmetra.ui.util.SnackbarManager
import kotlinx.coroutines.launch

/**
 * An Epic game's page, opened from its library card: whether it is installed and its size, Install
 * (the game with the DLC the account owns, see [EpicService.downloadGame]) with its progress, Play
 * and Uninstall; a newer Live build of the game or of an installed DLC shows the update banner
 * ([triggerEpicUpdateDownload]). The page follows the game's download and install events.
 */
class EpicAppScreen : BaseAppScreen() {
    @Composable
    fun Content(libraryItem: LibraryItem, onBack: () -> Unit, onPlay: () -> Unit) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        val appId = libraryItem.gameId
        val game = remember { mutableStateOf<EpicGame?>(null) }
        val sizeOnDisk = remember { mutableStateOf("") }
        var reload by remember { mutableIntStateOf(0) }
        var updatePending by remember { mutableStateOf(false) }
        LaunchedEffect(reload) {
            game.value = EpicService.getInstance()?.epicManager?.getGameById(appId)
            val installed = game.value?.takeIf { it.isInstalled }
            installed?.let { loadSizeOnDisk(it.installPath, sizeOnDisk) }
            updatePending = installed != null && EpicService.isUpdatePending(context, appId)
        }
        val (download, progress) = followDownload(appId, { EpicService.getDownloadInfo(appId) }) { reload++ }

        val installed = game.value?.isInstalled == true
        StorePage(libraryItem, onBack, download, progress, installed, sizeOnDisk.value, updatePending,
            onUpdate = { triggerEpicUpdateDownload(libraryItem, context, clearPrerequisiteMarkers = true, language = "english") }) {
            if (installed) {
                Button(onClick = onPlay, modifier = Modifier.padding(top = 16.dp)) { Text(stringResource(R.string.play)) }
                ThemedOutlinedButton(
                    onClick = { scope.launch { EpicService.deleteGame(context, libraryItem).onFailure { SnackbarManager.show(it.message ?: "") } } },
                    modifier = Modifier.padding(top = 16.dp),
                ) { Text(stringResource(R.string.uninstall)) }
            } else if (download == null) {
                // Offered once the game is read, so a tap is not lost while the page loads.
                val epicGame = game.value ?: return@StorePage
                Button(
                    onClick = {
                        val dlcIds = EpicService.getDLCForGame(appId).map { it.id }
                        EpicService.downloadGame(context, appId, dlcIds, EpicConstants.getGameInstallPath(context, epicGame.appName), "english")
                            .onFailure { SnackbarManager.show(context.getString(R.string.library_download_start_failed, it.message ?: "")) }
                    },
                    modifier = Modifier.padding(top = 16.dp),
                ) { Text(stringResource(R.string.install)) }
            }
        }
    }
}
