/*
 * Pairs an estimate of the scratch bytes needed to import the files with the usable space of the
 * app's cache root.
 */
package app.jalmetra.mods

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun NexusModManager.checkImportStorage(
    context: Context,
    appId: String,
    sequential: Boolean,
    files: List<NexusModFile>,
): ModStoragePreflight = withContext(Dispatchers.IO) {
    // The root is created first because usableSpace on a missing path reports zero.
    val root = cacheRoot(context, appId).also { it.mkdirs() }
    val required = if (sequential) {
        estimateSequentialImportScratchBytes(files)
    } else {
        estimateImportScratchBytes(files)
    }
    ModStoragePreflight(required, root.usableSpace)
}
