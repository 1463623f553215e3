/*
 * Resolves one collection file while holding a permit from the shared semaphore, then bumps the
 * shared completed counter and updates the loading message.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import app.jalmetra.R
import app.jalmetra.mods.NexusApiClient
import app.jalmetra.mods.NexusCollectionFile
import app.jalmetra.mods.NexusCollectionInfo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun resolveGatedCollectionMod(
    gate: Semaphore,
    completed: Ref.IntRef,
    context: Context,
    collection: NexusCollectionInfo,
    collectionFile: NexusCollectionFile,
    client: NexusApiClient,
    loadingMessage: MutableState<String?>,
): PendingCollectionMod {
    // The permit is released once resolution returns or throws, so the progress update below runs
    // without holding a slot.
    val resolved = gate.withPermit {
        resolveCollectionMod(context, client, collectionFile)
    }
    // Report progress once this item has been resolved
    completed.element += 1
    // For example, the third file to finish out of ten shows 3 of 10; the count follows finish
    // order, not list position.
    loadingMessage.value = context.getString(
        R.string.nexus_resolving_collection_item,
        completed.element,
        collection.files.size,
    )
    return resolved
}
