/*
 * Deletes the archive and partial files of this app's installs marked ERROR, and returns the total
 * bytes freed as a ModCleanupResult.
 */
package app.jalmetra.mods

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NexusModManager.cleanupFailedArchivesForApp(
    context: Context,
    appId: String,
): ModCleanupResult = withContext(Dispatchers.IO) {
    val dao = NexusModManager.dao(context)
    val reclaimedBytes = dao.getInstallsForApp(appId)
        .asSequence()
        .filter { it.status == "ERROR" }
        .sumOf { install ->
            val importActiveBefore = ModDownloadRegistry.get(install.installId) != null
            // Re-read the install so a retry started meanwhile is not wiped out.
            val current = dao.getInstall(install.installId)
            val stillFailed = current?.status == "ERROR"
            val importActiveAfterRefresh = ModDownloadRegistry.get(install.installId) != null
            // The install is skipped if it is in the registry before or after the re-read, or if
            // it is no longer ERROR or gone; the second registry check catches an import
            // registered while the re-read ran.
            if (importActiveBefore || !stillFailed || importActiveAfterRefresh) {
                return@sumOf 0L
            }
            // A blank archive path gives null, so null is passed for both the archive and its
            // partial file.
            val archive = install.archivePath.takeIf { it.isNotBlank() }?.let(::File)
            NexusModManager.deleteFileBytes(archive) + NexusModManager.deleteFileBytes(
                archive?.let(NexusModManager::partialFileFor),
            )
        }
    ModCleanupResult(reclaimedBytes)
}
