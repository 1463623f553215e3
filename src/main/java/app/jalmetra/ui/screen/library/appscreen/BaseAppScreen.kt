/*
 * Holds what every store's game page shares: the page layout, download tracking and the options
 * menu with its dialogs. Subclasses build their page from `followDownload`, `StorePage` and
 * `WebPlayerHint`. They plug in through `saveBackupProvider`, `onContainerSaved` and
 * `menuActions`. Known-config install progress and the save-backup revision live in the companion
 * as snapshot state, so they are shared across every page and any reader recomposes when they
 * change. Container writes started from the menu (immersive toggles, reset, edit) go through one
 * `Mutex` per menu, so they run one at a time.
 */
package app.jalmetra.ui.screen.library.appscreen

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.PluviaApp
import app.jalmetra.R
import app.jalmetra.data.DownloadInfo
import app.jalmetra.data.LibraryItem
import app.jalmetra.events.AndroidEvent
import app.jalmetra.html5.host.Html5SwitchHint
import app.jalmetra.optimize.OptimizeController
import app.jalmetra.ui.component.dialog.CommunityConfigsDialog
import app.jalmetra.ui.component.dialog.ContainerConfigDialog
import app.jalmetra.ui.component.dialog.ImportFilesDialog
import app.jalmetra.ui.component.dialog.NexusModsDialog
import app.jalmetra.ui.component.dialog.SaveBackupRestoreDialog
import app.jalmetra.ui.component.dialog.gameRootDirOf
import app.jalmetra.ui.component.dialog.winePrefixOf
import app.jalmetra.ui.containerBootRequest
import app.jalmetra.ui.debugReportRequest
import app.jalmetra.ui.screen.library.UpdateButtonContent
import app.jalmetra.ui.screen.library.components.removeProgressListenerOnDispose
import app.jalmetra.ui.theme.OptionsMenuButton
import app.jalmetra.ui.theme.ThemedDropdownMenuItem
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.CloudSaveBackupManager
import app.jalmetra.utils.ContainerUtils
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.mutableStateMapOf
import app.jalmetra.utils.BestConfigService
import com.winlator.core.GPUInformation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import timber.log.Timber
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONArray

/** What every game page shares: its options menu in the top bar. */
open class BaseAppScreen {
    /**
     * Companion state is process-wide, shared by every subclass instance. Because it is snapshot
     * state, composables reading it recompose on change.
     */
    companion object {
        /** Bumped when a game's save backups change, so the lists shown are read again. */
        var saveBackupsRevision by mutableIntStateOf(0)

        /** The known-config installs running, by game id. */
        private val knownConfigInstallStates = mutableStateMapOf<Int, KnownConfigInstallState>()

        /**
         * Replaces any earlier state for the same game id, and `KnownConfigInstallBanner` for that
         * game recomposes with the new progress.
         */
        fun showKnownConfigInstallState(appId: Int, installState: KnownConfigInstallState) {
            knownConfigInstallStates[appId] = installState
        }

        /**
         * Removing an id that has no entry does nothing. Once it is removed, the banner for that
         * game is no longer drawn.
         */
        fun hideKnownConfigInstallState(appId: Int) {
            knownConfigInstallStates.remove(appId)
        }
    }

    /**
     * Applies the known best config of the game to its container (Use known config): the content
     * packages it needs are installed first ([installMissingComponentsForConfig]), then its settings
     * are written over the container's.
     */
    suspend fun applyKnownConfigForLibraryItem(context: Context, libraryItem: LibraryItem) {
        // The game source's enum name is sent as the store and later compared, ignoring case, with
        // the store the match came from.
        val store = libraryItem.gameSource.name
        // A failed fetch is logged and treated like a `"no_match"` result. Both end with the
        // `known_config_none` snackbar and nothing applied. A null GPU renderer is sent as an
        // empty string.
        val best = runCatching { BestConfigService.fetchBestConfig(context, libraryItem.name, GPUInformation.getRenderer(context).orEmpty(), store) }
            .onFailure { Timber.w(it, "No best config for ${libraryItem.appId}") }.getOrNull()
            ?.takeIf { it.matchType != "no_match" }
            ?: return SnackbarManager.show(context.getString(R.string.known_config_none))
        // The known config always applies both launch options and environment variables, and it
        // reports with its own message rather than the community default.
        applyCommunityConfigForLibraryItem(
            context, libraryItem, best.bestConfig, best.matchType, best.matchedGpu, best.matchedStore.equals(store, ignoreCase = true), true, true,
            appliedMessage = R.string.known_config_applied,
        )
    }

    /**
     * Applies a config of the game (another user's run from [CommunityConfigsDialog], or its known
     * config) to its container: the content packages it needs are installed first, then its
     * settings are written over the container's, and [appliedMessage] is shown.
     */
    suspend fun applyCommunityConfigForLibraryItem(
        context: Context,
        libraryItem: LibraryItem,
        config: JsonObject,
        matchType: String,
        gpuName: String,
        gameMatchesStore: Boolean,
        applyLaunchOptions: Boolean,
        applyEnvVars: Boolean,
        appliedMessage: Int = R.string.community_config_applied,
    ) {
        // When the component install reports false, nothing is written and no message is shown.
        if (!installMissingComponentsForConfig(context, libraryItem.gameId, config, matchType, gpuName)) return
        // If the config cannot be turned into settings, the method returns silently with no
        // snackbar.
        val settings = BestConfigService.parseConfigToContainerData(context, config, matchType, applyLaunchOptions, gameMatchesStore, applyEnvVars, gpuName)
            ?: return
        // The container is read, combined with the parsed settings through `withSettings`, and
        // written back, all on the IO dispatcher. The success message below therefore shows only
        // after the write finished.
        withContext(Dispatchers.IO) {
            val container = ContainerUtils.getContainer(context, libraryItem.appId)
            ContainerUtils.applyToContainer(container, ContainerUtils.withSettings(ContainerUtils.toContainerData(container), settings))
        }
        SnackbarManager.show(context.getString(appliedMessage))
    }

    /** The progress of the game's known-config install, while one runs. */
    @Composable
    fun KnownConfigInstallBanner(gameId: Int) {
        // No entry for this game means no install is running, so nothing is drawn.
        val state = knownConfigInstallStates[gameId] ?: return
        Surface(color = MaterialTheme.colorScheme.secondaryContainer, modifier = Modifier.fillMaxWidth()) {
            // A negative progress shows the entry name alone. Otherwise the fraction is truncated
            // to a percent, e.g. 0.426 gives " 42%".
            val percent = if (state.progress < 0) "" else " ${(state.progress * 100).toInt()}%"
            Text(stringResource(R.string.known_config_installing, state.entryName) + percent, Modifier.padding(16.dp))
        }
    }

    /** The store whose save backups ([CloudSaveBackupManager]) the game's page restores; null for none. */
    protected open suspend fun saveBackupProvider(context: Context, libraryItem: LibraryItem): String? = null

    /** The store's own step after the game's container settings are saved. */
    protected open suspend fun onContainerSaved(libraryItem: LibraryItem) = Unit

    /** The store's own options: each label with what it runs. */
    protected open val menuActions: List<Pair<Int, suspend (Context, LibraryItem) -> Unit>> = emptyList()

    /** The game's recorded runs, newest first, as one JSON file to share; null while it has none. */
    fun exportRunMetricsFile(context: Context, libraryItem: LibraryItem): File? {
        // A game without a container has no runs, so it yields null before `getContainer` is
        // reached.
        if (!ContainerUtils.hasContainer(context, libraryItem.appId)) return null
        val runs = OptimizeController.runsNewestFirst(ContainerUtils.getContainer(context, libraryItem.appId)).toList()
        if (runs.isEmpty()) return null
        // The file path is fixed per game, so each export overwrites the previous one. The runs
        // are written as a JSON array indented by two spaces.
        return File(context.cacheDir, "run_metrics/${libraryItem.appId}.json").apply {
            parentFile?.mkdirs()
            writeText(JSONArray(runs).toString(2))
        }
    }

    /**
     * The game's running download (null when none runs) and its progress: [downloadInfo] is read
     * again on the game's download events, and [onInstallChanged] runs on its install events.
     */
    @Composable
    protected fun followDownload(gameId: Int, downloadInfo: () -> DownloadInfo?, onInstallChanged: () -> Unit): Pair<DownloadInfo?, Float> {
        // Read once on first composition. After that, only this game's download events replace the
        // value.
        var download by remember { mutableStateOf(downloadInfo()) }
        var progress by remember { mutableFloatStateOf(0f) }
        // Keyed on `gameId`, so the listener is registered again if the page switches games. The
        // cast holds because the listener is added only for `LibraryInstallStatusChanged`, and
        // events for other games are ignored.
        DisposableEffect(gameId) {
            val onInstall = GameDisplayInfoLibraryInstallListener { event ->
                if ((event as AndroidEvent.LibraryInstallStatusChanged).appId == gameId) onInstallChanged()
            }
            PluviaApp.events.add(AndroidEvent.LibraryInstallStatusChanged::class, onInstall)
            // Returned as this effect's dispose result.
            GameDisplayInfoLibraryInstallDisposable(onInstall)
        }
        // The download listener is removed in `onDispose`, so it lives only while this page is
        // composed for this game.
        DisposableEffect(gameId) {
            val onDownload = ObserveGameStateDownloadListener { event ->
                if ((event as AndroidEvent.DownloadStatusChanged).appId == gameId) download = downloadInfo()
            }
            PluviaApp.events.add(AndroidEvent.DownloadStatusChanged::class, onDownload)
            onDispose { PluviaApp.events.remove(AndroidEvent.DownloadStatusChanged::class, onDownload) }
        }
        // Keyed on the download object. When it is replaced or becomes null, the listener is taken
        // off through the dispose result and attached to the new one. Seeding `progress` from
        // `getProgress()` avoids showing the previous value until the next tick.
        DisposableEffect(download) {
            val onProgress: (Float) -> Unit = { progress = it }
            download?.let { progress = it.getProgress(); it.addProgressListener(onProgress) }
            removeProgressListenerOnDispose(download, onProgress)
        }
        // Both values are snapshot state read here, so the caller recomposes whenever either
        // changes.
        return download to progress
    }

    /**
     * A store game's page: the top bar with the options menu, the update banner ([onUpdate]) while
     * [updatePending] and no download runs, the install state (download progress, or the size
     * installed), then the store's [actions].
     */
    @Composable
    protected fun StorePage(
        libraryItem: LibraryItem,
        onBack: () -> Unit,
        download: DownloadInfo?,
        progress: Float,
        installed: Boolean,
        sizeOnDisk: String,
        updatePending: Boolean,
        onUpdate: () -> Unit,
        actions: @Composable ColumnScope.() -> Unit,
    ) {
        Column(Modifier.fillMaxSize()) {
            GamePageTopBar(libraryItem.name, onBack) { OptionsMenu(libraryItem) }
            // The update banner also requires `canShowUpdatePending`, which is given whether the
            // game is installed and whether a download is running.
            if (updatePending && canShowUpdatePending(installed, download != null)) {
                Surface(color = MaterialTheme.colorScheme.primaryContainer) { UpdateButtonContent(onUpdate).Content() }
            }
            KnownConfigInstallBanner(libraryItem.gameId)
            Column(Modifier.padding(horizontal = 24.dp)) {
                Text(
                    when {
                        // A running download takes precedence over the installed state. Progress
                        // 0.375 shows 37%, since `toInt` truncates.
                        download != null -> stringResource(R.string.downloading_percent, (progress * 100).toInt())
                        // The size string is shown as given, so it stays blank until the caller
                        // has loaded it.
                        installed -> stringResource(R.string.installed_size, sizeOnDisk)
                        else -> stringResource(R.string.not_installed)
                    },
                )
                // The download's status message is collected as state and shown under the progress
                // only while it is non-null.
                download?.statusMessage?.collectAsState()?.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                WebPlayerHint(libraryItem, installed)
                actions()
            }
        }
    }

    /** The web player's switch for an installed game whose pages it can play ([Html5SwitchHint]). */
    @Composable
    protected fun WebPlayerHint(libraryItem: LibraryItem, installed: Boolean) {
        val context = LocalContext.current
        // The container data is supplied lazily through the lambda, so it is read only when
        // `Html5SwitchHint` asks for it.
        Html5SwitchHint(libraryItem.appId, installed, refreshKey = null, modifier = Modifier.padding(top = 16.dp)) {
            ContainerUtils.toContainerData(ContainerUtils.getContainer(context, libraryItem.appId))
        }
    }

    /** The options button and its menu. */
    @Composable
    fun OptionsMenu(libraryItem: LibraryItem) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // Each flag keeps one dialog or the menu open. A dialog below is composed only while its
        // flag is true.
        val open = remember { mutableStateOf(false) }
        val restoreOpen = remember { mutableStateOf(false) }
        val communityOpen = remember { mutableStateOf(false) }
        val modsOpen = remember { mutableStateOf(false) }
        val importOpen = remember { mutableStateOf(false) }
        val containerOpen = remember { mutableStateOf(false) }
        // Headset play: each toggle is saved to the container in turn, beside the page's other container saves.
        val containerSaveMutex = remember { Mutex() }
        // An unlimited channel means `trySend` does not fail for lack of room, so every toggle is
        // queued in tap order for the saver.
        val immersiveModeSaveRequests = remember { Channel<Boolean>(Channel.UNLIMITED) }
        // Starts false when the game has no container yet. Otherwise it starts from the
        // container's saved immersive setting.
        var immersive by remember {
            mutableStateOf(ContainerUtils.hasContainer(context, libraryItem.appId) && ContainerUtils.getContainer(context, libraryItem.appId).launchImmersiveMode)
        }
        // Consumes queued immersive toggles for as long as the page shows this app id, sharing the
        // mutex with the other container saves.
        LaunchedEffect(libraryItem.appId) { saveImmersiveModeRequests(immersiveModeSaveRequests, containerSaveMutex, context, libraryItem) }
        // Re-listed whenever the revision is bumped, the menu opens or closes, or the restore
        // dialog opens or closes. With no backup provider the list is empty, which hides the
        // restore entry.
        val backups by produceState(emptyList<CloudSaveBackupManager.SaveBackup>(), saveBackupsRevision, open.value, restoreOpen.value) {
            value = saveBackupProvider(context, libraryItem)?.let { CloudSaveBackupManager.listBackups(context, it, libraryItem.gameId.toString()) }.orEmpty()
        }
        OptionsMenuButton(open) {
            // Each entry closes the menu, then does its part.
            @Composable
            fun entry(label: Int, trailingIcon: (@Composable () -> Unit)? = null, action: () -> Unit) =
                ThemedDropdownMenuItem(text = { Text(stringResource(label)) }, onClick = { open.value = false; action() }, trailingIcon = trailingIcon)
            // Runs in the menu's scope, so the export is not tied to the menu staying open.
            entry(R.string.option_export_run_metrics) { scope.launch { exportRunMetricsShare(context, libraryItem) } }
            entry(R.string.option_edit_container) { containerOpen.value = true }
            // Sets shared state to this app id; whatever observes `containerBootRequest` carries
            // out the boot.
            entry(R.string.option_open_container) { containerBootRequest.value = libraryItem.appId }
            entry(R.string.option_reset_container) {
                scope.launch {
                    // The defaults, in the runtime the game plays in now.
                    val runtime = ContainerUtils.toContainerData(ContainerUtils.getContainer(context, libraryItem.appId)).useNativeWindowInput
                    // Holding the mutex keeps the reset from interleaving with a queued immersive
                    // save or an edit save.
                    containerSaveMutex.withLock {
                        resetContainerToDefaults(context, libraryItem.appId, ContainerUtils.defaultContainerData.copy(useNativeWindowInput = runtime))
                    }
                }
            }
            entry(R.string.immersive, trailingIcon = { if (immersive) Icon(Icons.Filled.Check, contentDescription = null) }) {
                // The check mark flips at once, while the write waits in the queue.
                immersive = !immersive
                immersiveModeSaveRequests.trySend(immersive)
            }
            entry(R.string.option_use_known_config) { scope.launch { useKnownConfigOption(context, libraryItem) } }
            entry(R.string.option_browse_community_configs) { communityOpen.value = true }
            entry(R.string.option_manage_mods) { modsOpen.value = true }
            entry(R.string.import_files_title) { importOpen.value = true }
            entry(R.string.debug_report_title) { debugReportRequest.value = libraryItem }
            // After each store action the save-backup revision is bumped, so the backup list is
            // read again in case the action changed it.
            menuActions.forEach { (label, action) ->
                entry(label) {
                    scope.launch {
                        action(context, libraryItem)
                        incrementSaveBackupsRevision()
                    }
                }
            }
            // The restore entry appears only once the backup list has loaded with at least one
            // entry.
            if (backups.isNotEmpty()) entry(R.string.option_restore_save_backup) { restoreOpen.value = true }
        }
        // The dialog leaves composition when closed, so the remembered `initialConfig` is read
        // fresh from the container each time it opens.
        if (containerOpen.value) {
            ContainerConfigDialog(
                visible = true,
                default = false,
                title = libraryItem.name,
                initialConfig = remember { ContainerUtils.toContainerData(ContainerUtils.getContainer(context, libraryItem.appId)) },
                onDismissRequest = { containerOpen.value = false },
                onSave = { config ->
                    containerOpen.value = false
                    scope.launch {
                        // The edit is saved under the mutex, and the store's own step runs after
                        // the lock is released.
                        containerSaveMutex.withLock { ContainerUtils.applyToContainerGated(context, libraryItem.appId, config, "edit") }
                        onContainerSaved(libraryItem)
                    }
                },
            )
        }
        if (modsOpen.value) {
            NexusModsDialog(libraryItem, onDismissRequest = { modsOpen.value = false })
        }
        if (importOpen.value) {
            // Both directories are resolved once per opening of the import dialog.
            val (gameRootDir, winePrefix) = remember { gameRootDirOf(context, libraryItem) to winePrefixOf(context, libraryItem) }
            ImportFilesDialog(true, libraryItem.name, gameRootDir, winePrefix, onDismissRequest = { importOpen.value = false })
        }
        if (communityOpen.value) {
            // Closing the dialog comes before the apply starts, so the apply runs in the page's
            // scope after the dialog is gone.
            CommunityConfigsDialog(
                libraryItem = libraryItem,
                onApply = { run, matchType, options ->
                    communityOpen.value = false
                    scope.launch { applyCommunityConfig(context, libraryItem, run, matchType, options) }
                },
                onDismissRequest = { communityOpen.value = false },
            )
        }
        if (restoreOpen.value) {
            SaveBackupRestoreDialog(
                backups = backups,
                onRestore = { backup ->
                    restoreOpen.value = false
                    scope.launch {
                        // Bumping the revision after the restore re-lists the backups. The
                        // snackbar reports success or failure from the returned flag.
                        val restored = CloudSaveBackupManager.restore(context, backup)
                        incrementSaveBackupsRevision()
                        SnackbarManager.show(context.getString(if (restored) R.string.save_backup_restored else R.string.save_backup_restore_failed))
                    }
                },
                onDismiss = { restoreOpen.value = false },
            )
        }
    }
}
