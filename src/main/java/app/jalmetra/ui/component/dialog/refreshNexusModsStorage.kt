/*
 * Refreshes a game's mod storage figures after a short pause. It settles pending deployments,
 * resumes interrupted imports and removes orphaned files, then scans storage and publishes the
 * breakdown into Compose state.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import app.jalmetra.data.LibraryItem
import app.jalmetra.mods.ModStorageBreakdown
import app.jalmetra.mods.NexusModManager
import app.jalmetra.mods.cleanupOrphanedFilesForApp
import app.jalmetra.mods.reconcilePendingDeploymentsForApp
import app.jalmetra.mods.scanStorageForApp
import app.jalmetra.service.NexusModImportService
import kotlinx.coroutines.delay

internal suspend fun refreshNexusModsStorage(
    context: Context,
    selectedItem: LibraryItem,
    storageBreakdown: MutableState<ModStorageBreakdown?>,
) {
    // Because delay is cancellable, cancelling the caller during this pause skips all the work
    // below.
    delay(750)
    reconcilePendingDeploymentsForApp(context, selectedItem.appId)
    NexusModImportService.resumeInterruptedImports(context)
    NexusModManager.cleanupOrphanedFilesForApp(context, selectedItem.appId)
    val breakdown = scanStorageForApp(context, selectedItem.appId)
    // The state is written once, at the end, after every earlier step has returned.
    storageBreakdown.value = breakdown
}
