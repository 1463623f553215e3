/*
 * Resolves every file of a Nexus collection concurrently, launching one async child per file in
 * the receiver scope. The shared semaphore caps how many resolutions run at once, and the shared
 * counter and loading message let each child report progress as it finishes.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import app.jalmetra.mods.NexusApiClient
import app.jalmetra.mods.NexusCollectionInfo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

internal suspend fun CoroutineScope.resolveAllCollectionMods(
    collection: NexusCollectionInfo,
    gate: Semaphore,
    completed: Ref.IntRef,
    context: Context,
    client: NexusApiClient,
    loadingMessage: MutableState<String?>,
): List<PendingCollectionMod> {
    val deferred = collection.files.map { collectionFile ->
        async {
            resolveGatedCollectionMod(
                gate = gate,
                completed = completed,
                context = context,
                collection = collection,
                collectionFile = collectionFile,
                client = client,
                loadingMessage = loadingMessage,
            )
        }
    }
    // Results come back in the order of collection.files, whatever the finish order; an exception
    // from any child is rethrown here.
    return deferred.awaitAll()
}
