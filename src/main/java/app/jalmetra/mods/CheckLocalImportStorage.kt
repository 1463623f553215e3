/*
 * Works out, on the IO dispatcher, how many bytes a local import needs and pairs that with the
 * usable space of the app's cache root, creating that directory first.
 */
package app.jalmetra.mods

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun NexusModManager.checkLocalImportStorage(
    context: Context,
    appId: String,
    requiresExtraction: Boolean,
    sourceBytes: Long,
): ModStoragePreflight = withContext(Dispatchers.IO) {
    val cacheRoot = NexusModManager.cacheRoot(context, appId).also { it.mkdirs() }
    // Extraction needs scratch space estimated from the source size; otherwise the source itself
    // must fit.
    val neededBytes = if (requiresExtraction) {
        NexusModManager.estimateImportScratchBytes(sourceBytes)
    } else {
        // Fall back to 512 MiB when the source size is unknown.
        sourceBytes.takeIf { it > 0L } ?: 536_870_912L
    }
    ModStoragePreflight(
        neededBytes,
        cacheRoot.usableSpace,
    )
}
