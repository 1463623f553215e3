/*
 * Shows an Amazon game's store page. The game record is read on the IO dispatcher each time a
 * reload counter changes, and the size on disk is loaded only when the game is installed.
 * `followDownload` tracks the game's running download, and the page's buttons are chosen from the
 * installed flag and the download. Uninstall and the game's install events both bump the counter,
 * so the record is read again after either. Install opens `AmazonGameManagerDialog`, which starts
 * `AmazonService.downloadGame` and closes itself.
 */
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
import app.jalmetra.data.AmazonGame
import app.jalmetra.data.LibraryItem
import app.jalmetra.service.amazon.AmazonService
import app.jalmetra.ui.component.ThemedOutlinedButton
import app.jalmetra.ui.component.dialog.AmazonGameManagerDialog
import app.jalmetra.ui.data.GameDisplayInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * An Amazon game's page, opened from its library card: whether it is installed and its size, Install
 * (which opens the install dialog, [AmazonGameManagerDialog], with the download and install sizes and
 * the free space) with its progress, Play and Uninstall.
 */
class AmazonAppScreen : BaseAppScreen() {
    @Composable
    fun Content(libraryItem: LibraryItem, onBack: () -> Unit, onPlay: () -> Unit) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        val appId = libraryItem.gameId
        val game = remember { mutableStateOf<AmazonGame?>(null) }
        val sizeOnDisk = remember { mutableStateOf("") }
        var reload by remember { mutableIntStateOf(0) }
        var installOpen by remember { mutableStateOf(false) }
        // Keyed on `reload`, so every bump reads the game again. `sizeOnDisk` is not cleared for
        // an uninstalled game, which is fine because `StorePage` shows it only while `installed`
        // is true.
        LaunchedEffect(reload) {
            game.value = withContext(Dispatchers.IO) { AmazonService.getAmazonGameByAppId(appId) }
            game.value?.takeIf { it.isInstalled }?.let { loadSizeOnDisk(it.installPath, sizeOnDisk) }
        }
        // Download events refresh the returned download and its progress. An install event for
        // this game bumps `reload`, which re-runs the load above.
        val (download, progress) = followDownload(appId, { AmazonService.getDownloadInfo(appId) }) { reload++ }
        val installed = game.value?.isInstalled == true
        StorePage(libraryItem, onBack, download, progress, installed, sizeOnDisk.value, updatePending = false, onUpdate = {}) {
            if (installed) {
                Button(onClick = onPlay, modifier = Modifier.padding(top = 16.dp)) { Text(stringResource(R.string.play)) }
                // Uninstall runs in the page's scope, and `reload` is bumped only after
                // `AmazonService.uninstall` returns. The installed flag and buttons then follow
                // the fresh record.
                ThemedOutlinedButton(
                    onClick = { scope.launch { AmazonService.uninstall(appId); reload++ } },
                    modifier = Modifier.padding(top = 16.dp),
                ) { Text(stringResource(R.string.uninstall)) }
            } else if (download == null && game.value != null) {
                // Offered only when no download runs and the record has loaded, so the dialog
                // below always has a product id to use.
                Button(onClick = { installOpen = true }, modifier = Modifier.padding(top = 16.dp)) { Text(stringResource(R.string.install)) }
            }
        }
        // Until the first load finishes there is no game, so the install dialog is not composed at
        // all.
        val amazonGame = game.value ?: return
        AmazonGameManagerDialog(
            visible = installOpen,
            productId = amazonGame.productId,
            onGetDisplayInfo = { GameDisplayInfo(amazonGame.title, appId, amazonGame.heroUrl.ifEmpty { null }) },
            onInstall = {
                installOpen = false
                AmazonService.downloadGame(context, amazonGame)
            },
            onDismissRequest = { installOpen = false },
        )
    }
}
