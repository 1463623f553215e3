/*
 * Removes entries under this app's archives, extracted and backup directories that no recorded
 * install or running import still needs, and totals the freed bytes. Installs from the dao decide
 * which archive, partial and extracted paths are kept, while ModDownloadRegistry stops the sweep
 * from deleting files of an import in progress.
 */
package app.jalmetra.mods

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun NexusModManager.cleanupOrphanedFilesForApp(
    context: Context,
    appId: String,
): ModCleanupResult = withContext(Dispatchers.IO) {
    val cacheRoot = NexusModManager.cacheRoot(context, appId)
    val archives = File(cacheRoot, "archives").listFiles().orEmpty()
    val extracted = File(cacheRoot, "extracted").listFiles().orEmpty()
    val backups = NexusModManager.backupRoot(context, appId).listFiles().orEmpty()
    val dao = NexusModManager.dao(context)
    val installs = dao.getInstallsForApp(appId)
    val installIds = installs.map { it.installId }.toSet()
    val activeImportIds = NexusModManager.protectedExtractedImportIds(context, installs)
    var reclaimedBytes = 0L

    // A file belongs to a running import of this app if it is named after its install id.
    fun ownedByActiveImport(file: File): Boolean {
        // Reads the registry's current value on every call, so imports started during the sweep
        // are still protected.
        return ModDownloadRegistry.observeDownloads().value.values.any { active ->
            active.appId == appId && (file.name == active.installId || file.name.startsWith("${active.installId}_"))
        }
    }

    val resumableInstalls = installs.filter { it.status in NexusModManager.resumableImportStatuses }
    val keepArchivePaths = resumableInstalls.mapNotNull { it.archivePath.takeIf(String::isNotBlank)?.let(::File) }.toSet()
    // Resumable installs keep their archive and its ".part" file, while ERROR installs keep only
    // the ".part" file. For example, with ERROR archives/x.zip, x.zip.part stays and x.zip is
    // deleted, unless ERROR also counts as resumable.
    val keepPartialPaths = (resumableInstalls + installs.filter { it.status == "ERROR" })
        .mapNotNull { it.archivePath.takeIf(String::isNotBlank)?.let(::File)?.let { path -> File(path.parentFile, "${path.name}.part") } }
        .toSet()
    archives.forEach { file ->
        if (ownedByActiveImport(file)) return@forEach
        // File equality compares path strings, so kept paths only match entries from listFiles
        // when both are built on the same cache root path.
        if (file.extension.equals("part", ignoreCase = true) && file !in keepPartialPaths) {
            reclaimedBytes += NexusModManager.deleteFileBytes(file)
        } else if (file.isFile && file !in keepArchivePaths && file !in keepPartialPaths) {
            reclaimedBytes += NexusModManager.deleteFileBytes(file)
        }
    }
    extracted.forEach { file ->
        val transientImportId = NexusModManager.transientExtractedImportId(file)
        // Transient extraction directories stay while their import id is protected or registered.
        // Other entries are removed only if they are directories named after no known install.
        if (transientImportId != null) {
            if (transientImportId !in activeImportIds && ModDownloadRegistry.get(transientImportId) == null) {
                reclaimedBytes += NexusModManager.deleteDirectoryBytes(file)
            }
        } else if (file.isDirectory && file.name !in installIds) {
            if (ModDownloadRegistry.get(file.name) == null) {
                reclaimedBytes += NexusModManager.deleteDirectoryBytes(file)
            }
        }
    }
    // Backups are judged only by install ids, with no registry check.
    backups.forEach { file ->
        if (file.isDirectory && file.name !in installIds) reclaimedBytes += NexusModManager.deleteDirectoryBytes(file)
    }
    ModCleanupResult(reclaimedBytes)
}
