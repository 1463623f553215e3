/*
 * Erases what is stored for an already disabled install: its manifest and install rows, ownership
 * and journal data, its archive, its extracted tree and the sibling trees, and its backup folder.
 */
package app.jalmetra.mods

import android.content.Context

import app.jalmetra.data.ModInstall

import java.io.File

internal suspend fun deleteInstallFiles(
    context: Context,
    install: ModInstall,
    skipped: List<String>,
): List<String> {
    val dao = NexusModManager.dao(context)
    dao.deleteOverwriteManifests(install.installId)
    dao.deleteInstall(install.installId)
    val cacheRoot = NexusModManager.cacheRoot(context, install.appId)
    ModOwnershipStore.delete(cacheRoot, install.installId)
    ModDeploymentJournalStore.delete(cacheRoot, install.installId)
    // A blank archive path means nothing is deleted for the archive, so no File is built from it.
    if (install.archivePath.isNotBlank()) {
        val archiveFile = File(install.archivePath)
        // Results of these deletes are ignored, so a file that is already missing does not stop
        // the cleanup.
        archiveFile.delete()
        archiveFile.parentFile?.let { parent ->
            File(parent, "${archiveFile.name}.part").delete()
        }
    }
    File(install.extractedPath).deleteRecursively()
    File("${install.extractedPath}.tmp").deleteRecursively()
    File("${install.extractedPath}.previous").deleteRecursively()
    File(NexusModManager.backupRoot(context, install.appId), install.installId).deleteRecursively()
    // The skipped paths come from the caller and are passed back unchanged.
    return skipped
}
