package app.jalmetra.ui.component.dialog

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.jalmetra.R
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModInstallStatus
import app.jalmetra.data.ModProfile
import app.jalmetra.data.ModProfileInstallState
import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.BethesdaGame
import app.jalmetra.mods.BethesdaPlugin
import app.jalmetra.mods.BethesdaPluginAssetIssue
import app.jalmetra.mods.BethesdaPluginDependencyIssue
import app.jalmetra.mods.BethesdaPluginManager
import app.jalmetra.mods.ModHealthIssue
import app.jalmetra.mods.ModHealthReport
import app.jalmetra.mods.ModProfileManager
import app.jalmetra.mods.ModStorageBreakdown
import app.jalmetra.mods.NexusModManager
import app.jalmetra.mods.cleanupFailedArchivesForApp
import app.jalmetra.mods.cleanupOrphanedFilesForApp
import app.jalmetra.mods.cleanupRedundantBackupsForApp
import app.jalmetra.mods.diagnosePluginAssets
import app.jalmetra.mods.diagnosePluginMasters
import app.jalmetra.mods.scanStorageForApp
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.StorageUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The mods dialog's tabs, in their order. */
internal enum class ManageModsTab { IMPORT, MODS, PLACEMENT, ISSUES }

/** Checks every deployed mod of the game (checkInstallHealth) into [healthReport]. */
internal fun runHealthCheck(
    scope: CoroutineScope,
    context: Context,
    libraryItem: LibraryItem,
    gameRootDir: File,
    winePrefix: String,
    healthLoading: MutableState<Boolean>,
    healthReport: MutableState<ModHealthReport?>,
) {
    scope.launch {
        healthLoading.value = true
        try {
            healthReport.value = checkInstallHealth(context, libraryItem, gameRootDir, winePrefix)
        } finally {
            healthLoading.value = false
        }
    }
}

/** Measures the game's mod storage into [storageBreakdown]. */
internal fun loadStorageBreakdown(
    scope: CoroutineScope,
    context: Context,
    libraryItem: LibraryItem,
    storageLoading: MutableState<Boolean>,
    storageBreakdown: MutableState<ModStorageBreakdown?>,
) {
    withStorage(scope, context, libraryItem, storageLoading, storageBreakdown) { 0L }
}

/** Drops the leftovers no mod or running import owns, and with [includeFailedArchives] the archives of failed imports. */
internal fun runStorageCleanup(
    scope: CoroutineScope,
    context: Context,
    libraryItem: LibraryItem,
    storageLoading: MutableState<Boolean>,
    storageBreakdown: MutableState<ModStorageBreakdown?>,
    includeFailedArchives: Boolean,
) {
    withStorage(scope, context, libraryItem, storageLoading, storageBreakdown) {
        NexusModManager.cleanupOrphanedFilesForApp(context, libraryItem.appId).reclaimedBytes +
            if (includeFailedArchives) NexusModManager.cleanupFailedArchivesForApp(context, libraryItem.appId).reclaimedBytes else 0L
    }
}

/** Drops the backups of game files that no deployed mod replaces any more. */
internal fun clearUnusedModStorage(
    scope: CoroutineScope,
    context: Context,
    libraryItem: LibraryItem,
    storageLoading: MutableState<Boolean>,
    storageBreakdown: MutableState<ModStorageBreakdown?>,
) {
    withStorage(scope, context, libraryItem, storageLoading, storageBreakdown) {
        cleanupRedundantBackupsForApp(context, libraryItem.appId).reclaimedBytes
    }
}

private fun withStorage(
    scope: CoroutineScope,
    context: Context,
    libraryItem: LibraryItem,
    storageLoading: MutableState<Boolean>,
    storageBreakdown: MutableState<ModStorageBreakdown?>,
    work: suspend () -> Long,
) {
    scope.launch {
        storageLoading.value = true
        try {
            val reclaimed = work()
            if (reclaimed > 0L) {
                SnackbarManager.show(context.getString(R.string.nexus_storage_reclaimed, StorageUtils.formatBinarySize(reclaimed)))
            }
            storageBreakdown.value = scanStorageForApp(context, libraryItem.appId)
        } finally {
            storageLoading.value = false
        }
    }
}

/** Deletes an install: its files come out of the game (originals put back) and its records and cache go. */
internal fun removeInstall(
    scope: CoroutineScope,
    context: Context,
    gameRootDir: File,
    winePrefix: String,
    selectedInstall: MutableState<ModInstall?>,
    install: ModInstall,
) {
    scope.launch { DeleteInstallAndNotify(context, install, gameRootDir, winePrefix, selectedInstall)() }
}

/** Copies a health issue's mod, fault and files to the clipboard. */
internal fun copyHealthIssueDetails(libraryItem: LibraryItem, scope: CoroutineScope, context: Context, issue: ModHealthIssue) {
    val text = (listOf("${libraryItem.name}: ${issue.modName}", issue.detail) + issue.targetPaths).joinToString("\n")
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(issue.modName, text))
    SnackbarManager.show(context.getString(R.string.nexus_health_details_copied))
}

/** Writes one install's state in the active profile (made first when the game has none). */
private suspend fun updateProfileState(
    dao: ModDao,
    libraryItem: LibraryItem,
    activeProfile: ModProfile?,
    installs: List<ModInstall>,
    change: (List<ModProfileInstallState>) -> List<ModProfileInstallState>,
) {
    val profile = activeProfile ?: ModProfileManager.ensureActiveProfile(dao, libraryItem.appId)
    val states = ModProfileManager.ensureStatesForInstalls(dao, profile, installs.filter(::canPlaceFiles))
    dao.upsertProfileInstallStates(change(states).map { it.copy(updatedAt = System.currentTimeMillis()) })
}

/** Turns one install on or off in the active profile. */
private suspend fun setEnabledInProfile(dao: ModDao, libraryItem: LibraryItem, activeProfile: ModProfile?, install: ModInstall, enabled: Boolean) =
    updateProfileState(dao, libraryItem, activeProfile, listOf(install)) { states -> states.map { it.copy(enabled = enabled) } }

/**
 * Moves an install [offset] places in the list, which shows the highest priority first: -1 raises
 * its priority, 1 lowers it (it swaps priorities with that neighbour).
 */
internal fun moveInstallPriority(
    scope: CoroutineScope,
    activeProfile: ModProfile?,
    dao: ModDao,
    libraryItem: LibraryItem,
    installs: State<List<ModInstall>>,
    installId: String,
    offset: Int,
) {
    scope.launch {
        updateProfileState(dao, libraryItem, activeProfile, installs.value) { states ->
            val index = states.indexOfFirst { it.installId == installId }
            // The states run from the lowest priority up, the other way round from the list.
            val other = index - offset
            if (index < 0 || other !in states.indices) return@updateProfileState emptyList()
            listOf(states[index].copy(priority = states[other].priority), states[other].copy(priority = states[index].priority))
        }
    }
}

/** Turns off, in the active profile, a mod that loses a conflict. */
internal fun disableConflictingInstall(
    scope: CoroutineScope,
    activeProfile: ModProfile?,
    dao: ModDao,
    libraryItem: LibraryItem,
    installs: State<List<ModInstall>>,
    installId: String,
) {
    val install = installs.value.firstOrNull { it.installId == installId } ?: return
    scope.launch { setEnabledInProfile(dao, libraryItem, activeProfile, install, false) }
}

/** A profile being named: a new one ([profile] null) or one being renamed. */
internal data class PendingProfileNameEdit(val profile: ModProfile?, val name: String)

/** The first "<prefix> N" that no profile is named. */
internal fun nextProfileName(profiles: List<ModProfile>, prefix: String): String {
    val taken = profiles.map { it.name }.toSet()
    return generateSequence(profiles.size + 1) { it + 1 }.map { "$prefix $it" }.first { it !in taken }
}

internal fun startNewProfile(context: Context, profiles: State<List<ModProfile>>, pendingProfileNameEdit: MutableState<PendingProfileNameEdit?>) {
    pendingProfileNameEdit.value = PendingProfileNameEdit(null, nextProfileName(profiles.value, context.getString(R.string.nexus_profile_name_prefix)))
}

/** Makes [profile] the game's active one; its mods deploy when its order is applied. */
internal fun activateProfile(
    scope: CoroutineScope,
    dao: ModDao,
    libraryItem: LibraryItem,
    context: Context,
    installs: State<List<ModInstall>>,
    profile: ModProfile,
) {
    scope.launch {
        dao.setActiveProfile(libraryItem.appId, profile.profileId)
        ModProfileManager.ensureStatesForInstalls(dao, profile.copy(active = true), installs.value.filter(::canPlaceFiles))
        SnackbarManager.show(context.getString(R.string.nexus_profile_activated, profile.name))
    }
}

/** Turns a mod on or off in the active profile; a deployed mod turned off comes out of the game at once. */
internal fun setInstallEnabled(
    scope: CoroutineScope,
    activeProfile: ModProfile?,
    dao: ModDao,
    libraryItem: LibraryItem,
    context: Context,
    gameRootDir: File,
    winePrefix: String,
    install: ModInstall,
    enabled: Boolean,
) {
    scope.launch {
        setEnabledInProfile(dao, libraryItem, activeProfile, install, enabled)
        if (!enabled && install.status == ModInstallStatus.APPLIED.name) {
            NexusModManager.disableInstall(context, install, true, gameRootDir, winePrefix)
        }
    }
}

/** Turns a mod off in the profile and takes it out of the game, then checks the game's mods again. */
internal fun disableInstallFromHealth(
    scope: CoroutineScope,
    installs: State<List<ModInstall>>,
    activeProfile: ModProfile?,
    dao: ModDao,
    libraryItem: LibraryItem,
    context: Context,
    gameRootDir: File,
    winePrefix: String,
    healthLoading: MutableState<Boolean>,
    healthReport: MutableState<ModHealthReport?>,
    installId: String,
) {
    val install = installs.value.firstOrNull { it.installId == installId } ?: return
    scope.launch {
        setEnabledInProfile(dao, libraryItem, activeProfile, install, false)
        NexusModManager.disableInstall(context, install, true, gameRootDir, winePrefix)
        runHealthCheck(scope, context, libraryItem, gameRootDir, winePrefix, healthLoading, healthReport)
    }
}

/** Writes [updatedPlugins]' order and on/off state to the game's plugins file and checks them again. */
internal fun writePluginState(
    winePrefix: String,
    libraryItem: LibraryItem,
    scope: CoroutineScope,
    bethesdaGame: MutableState<BethesdaGame?>,
    context: Context,
    gameRootDir: File,
    bethesdaPlugins: MutableState<List<BethesdaPlugin>>,
    bethesdaPluginIssues: MutableState<List<BethesdaPluginDependencyIssue>>,
    bethesdaPluginAssetIssues: MutableState<List<BethesdaPluginAssetIssue>>,
    updatedPlugins: List<BethesdaPlugin>,
) {
    val game = bethesdaGame.value ?: BethesdaPluginManager.detectGame(libraryItem.name) ?: return
    scope.launch {
        val files = BethesdaPluginManager.pluginFiles(winePrefix, game, libraryItem.gameSource) ?: return@launch
        val (issues, assetIssues) = withContext(Dispatchers.IO) {
            BethesdaPluginManager.updateManagedPluginsTxt(files.targetFile, updatedPlugins, game, gameRootDir, files.stateFile)
            diagnosePluginMasters(files.targetFile, updatedPlugins, gameRootDir, game) to
                BethesdaPluginManager.diagnosePluginAssets(updatedPlugins)
        }
        bethesdaPlugins.value = updatedPlugins
        bethesdaPluginIssues.value = issues
        bethesdaPluginAssetIssues.value = assetIssues
    }
}

/** Moves the plugin at [fromIndex] to [toIndex] in the load order. */
internal fun setBethesdaPluginOrder(
    context: Context,
    bethesdaPlugins: MutableState<List<BethesdaPlugin>>,
    winePrefix: String,
    libraryItem: LibraryItem,
    scope: CoroutineScope,
    bethesdaGame: MutableState<BethesdaGame?>,
    gameRootDir: File,
    bethesdaPluginIssues: MutableState<List<BethesdaPluginDependencyIssue>>,
    bethesdaPluginAssetIssues: MutableState<List<BethesdaPluginAssetIssue>>,
    fromIndex: Int,
    toIndex: Int,
) {
    val plugins = bethesdaPlugins.value
    if (fromIndex !in plugins.indices || toIndex !in plugins.indices) return
    val reordered = plugins.toMutableList().apply { add(toIndex, removeAt(fromIndex)) }
    writePluginState(
        winePrefix, libraryItem, scope, bethesdaGame, context, gameRootDir,
        bethesdaPlugins, bethesdaPluginIssues, bethesdaPluginAssetIssues, reordered,
    )
}
