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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.data.LibraryItem
import app.jalmetra.service.SteamService
import app.jalmetra.ui.component.ThemedOutlinedButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A Steam game's page, opened from its library card: whether it is installed (a game folder the
 * import activity took in) and its size, Play, and Uninstall, which forgets the install record and
 * leaves the folder, as the user's own. A download needs the app's depots, which the Steam session
 * does not keep yet.
 */
class SteamAppScreen : BaseAppScreen() {
    @Composable
    fun Content(libraryItem: LibraryItem, onBack: () -> Unit, onPlay: () -> Unit) {
        val scope = rememberCoroutineScope()
        val appId = libraryItem.gameId
        val sizeOnDisk = remember { mutableStateOf("") }
        var installed by remember { mutableStateOf(false) }
        var reload by remember { mutableIntStateOf(0) }
        LaunchedEffect(reload) {
            installed = withContext(Dispatchers.IO) { SteamService.getInstalledApp(appId)?.isDownloaded == true }
            if (installed) loadSizeOnDisk(SteamService.getAppDirPath(appId), sizeOnDisk)
        }
        StorePage(libraryItem, onBack, null, 0f, installed, sizeOnDisk.value, updatePending = false, onUpdate = {}) {
            if (installed) {
                Button(onClick = onPlay, modifier = Modifier.padding(top = 16.dp)) { Text(stringResource(R.string.play)) }
                ThemedOutlinedButton(
                    onClick = { scope.launch { SteamService.instance?.appInfoDao?.deleteApp(appId); reload++ } },
                    modifier = Modifier.padding(top = 16.dp),
                ) { Text(stringResource(R.string.uninstall)) }
            }
        }
    }
}
