/*
 * Frees storage for one app on the IO dispatcher: it deletes the backup files of redundant
 * overwrite manifests, removes those manifests' rows, prunes empty directories under the backup
 * root and reports the bytes freed.
 */
package app.jalmetra.mods

import android.content.Context

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun cleanupRedundantBackupsForApp(
    context: Context,
    appId: String,
): ModCleanupResult = withContext(Dispatchers.IO) {
    val dao = NexusModManager.dao(context)
    val redundant = dao.getRedundantOverwriteManifestsForApp(appId)
    val root = NexusModManager.backupRoot(context, appId)
    // A set means a path shared by several manifests is deleted and counted once.
    val safeBackupPaths = NexusModManager.safeBackupPaths(root, redundant.map { it.backupPath })
        .toSet()
    var reclaimed = 0L
    safeBackupPaths.forEach { path -> reclaimed += NexusModManager.deleteFileBytes(File(path)) }
    // Manifest rows are removed in batches of 500 ids.
    redundant
        .filter { manifest -> NexusModManager.safeBackupPathOrNull(root, manifest.backupPath) in safeBackupPaths }
        .map { it.manifestId }
        .chunked(500)
        .forEach { dao.deleteOverwriteManifestsByIds(it) }
    NexusModManager.deleteEmptyDirectories(root)
    ModCleanupResult(
        reclaimedBytes = reclaimed,
    )
}
