package app.jalmetra.ui.component.dialog

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.jalmetra.R
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModProfile
import app.jalmetra.data.ModProfileInstallState
import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.ModHealthIssue
import app.jalmetra.mods.ModHealthReport
import app.jalmetra.mods.ModProfileManager
import app.jalmetra.mods.ModStorageBreakdown
import app.jalmetra.mods.NexusModManager
import app.jalmetra.mods.cleanupFailedArchivesForApp
import app.jalmetra.mods.cleanupOrphanedFilesForApp
import app.jalmetra.mods.cleanupRedundantBackupsForApp
import app.jalmetra.mods.scanStorageForApp
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.StorageUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

/** Moves an install [offset] places in the active profile's order (its priority swaps with the neighbour's). */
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
            val other = index + offset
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
    scope.launch {
        updateProfileState(dao, libraryItem, activeProfile, installs.value) { states ->
            states.filter { it.installId == installId }.map { it.copy(enabled = false) }
        }
    }
}
