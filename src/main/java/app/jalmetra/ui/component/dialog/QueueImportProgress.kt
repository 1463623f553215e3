/*
 * Reports one import step for a pending collection mod by setting its entry in the shared queue
 * map to IMPORTING, with the step's progress value and a localized status text.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.jalmetra.mods.ModImportProgress

internal fun queueImportProgress(
    pendingMod: PendingCollectionMod,
    detail: ModImportProgress,
    context: Context,
    collectionQueue: SnapshotStateMap<String, CollectionQueueItem>,
) {
    collectionQueue.updateQueue(
        context = context,
        pendingMod = pendingMod,
        status = CollectionQueueStatus.IMPORTING,
        progress = detail.progress,
        detail = context.localizedImportStatus(detail.status),
    )
}
