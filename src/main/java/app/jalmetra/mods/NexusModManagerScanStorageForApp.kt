/*
 * Sums the on-disk size of one app's mod storage into a ModStorageBreakdown on the IO dispatcher.
 * It first reads the app's installs and redundant overwrite manifests from the DAO. From these it
 * builds sets of protected import ids, failed archives, active archives and referenced partial
 * files. Those sets decide which counter each entry under the cache "archives" and "extracted"
 * folders and the backup root adds to, and unclaimed entries fall into the disposable total.
 */
package app.jalmetra.mods

import android.content.Context
import app.jalmetra.data.ModInstall
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun scanStorageForApp(
    context: Context,
    appId: String,
): ModStorageBreakdown = withContext(Dispatchers.IO) {
    // A null or blank archivePath yields null, so mapNotNull below skips that install.
    fun ModInstall.archiveFile(): File? = archivePath?.takeIf {
        it.isNotBlank()
    }?.let(::File)
    val dao = NexusModManager.dao(context)
    val installs = dao.getInstallsForApp(appId)
    val redundantBackupManifests = dao.getRedundantOverwriteManifestsForApp(appId)
    val backupRoot  = NexusModManager.backupRoot(context, appId)
    // Only paths returned by safeBackupPaths are summed, and redundantBackupCount is the size of
    // this same list.
    val safeRedundantPaths = NexusModManager.safeBackupPaths(
        backupRoot = backupRoot,
        rawPaths = redundantBackupManifests.map { it.backupPath },
    )
    // Missing paths and paths that are not regular files add 0.
    val redundantBackupSizeBytes = safeRedundantPaths.sumOf { path ->
        File(path).takeIf(File::isFile)?.length() ?: 0L
    }
    val ids = installs.map { it.installId }.toSet()
    val protectedImports = NexusModManager.protectedExtractedImportIds(
        context,
        installs,
    ).toMutableSet()
    // Imports still being downloaded for this app must not be treated as leftovers.
    protectedImports.addAll(
        ModDownloadRegistry.observeDownloads().value.values
            .filter { it.appId == appId }
            .map { it.installId }
    )
    // A failed install contributes its archive and, when partialFileFor returns one, that partial
    // file too.
    val errorArchives = installs
        .filter { it.status == "ERROR" }
        .mapNotNull { it.archiveFile() }
        .flatMap { archive ->
            listOfNotNull(
                archive,
                NexusModManager.partialFileFor(archive),
            )
        }.toSet()
    val activeArchives = installs
        .filter { it.status in NexusModManager.resumableImportStatuses }
        .mapNotNull { it.archiveFile() }
        .toSet()
    // A partial tied to any resumable or failed install is kept out of the disposable total.
    val referencedPartials = installs
        .filter { it.status in NexusModManager.resumableImportStatuses ||
            it.status == "ERROR" }
        .mapNotNull { it.archiveFile()?.let(NexusModManager::partialFileFor) }
        .toSet()
    // LongRef totals are updated inside the forEach lambdas below.
    val cleanableBytes = Ref.LongRef()
    val failedArchiveCacheBytes = Ref.LongRef()
    (File(NexusModManager.cacheRoot(context, appId), "archives").listFiles()
        ?: emptyArray()).forEach { file ->
        when {
            // Branches are checked in order, so a failed install's partial lands here before the
            // "part" rule can mark it disposable.
            file in errorArchives ->
                failedArchiveCacheBytes.element += file.length()
            file.extension.equals("part", ignoreCase = true) && file !in referencedPartials ->
                cleanableBytes.element += file.length()
            // Other loose files not tied to a resumable install are disposable, while directories
            // fall through to else.
            file.isFile && file !in activeArchives && file !in referencedPartials ->
                cleanableBytes.element += file.length()
            else -> Unit
        }
    }
    val extractedCacheBytes = Ref.LongRef()
    (File(NexusModManager.cacheRoot(context, appId), "extracted").listFiles()
        ?: emptyArray()).forEach { file ->
        val importTransientId = NexusModManager.transientExtractedImportId(file)
        when {
            // A transient import folder counts as extracted cache only while its id is protected
            // by an install or a running download, and otherwise it is disposable.
            importTransientId != null -> {
                val directorySize = NexusModManager.directorySize(file)
                if (importTransientId in protectedImports) {
                    extractedCacheBytes.element += directorySize
                } else {
                    cleanableBytes.element += directorySize
                }
            }
            file.isDirectory && file.name !in ids &&
                file.name !in protectedImports ->
                cleanableBytes.element += NexusModManager.directorySize(file)
            // Claimed directories ending in ".tmp" reach no branch that counts them, so they add
            // nothing.
            file.isDirectory && !file.name.endsWith(".tmp") ->
                extractedCacheBytes.element += NexusModManager.directorySize(file)
            else -> Unit
        }
    }
    val retainedBackupBytes = Ref.LongRef()
    (NexusModManager.backupRoot(context, appId).listFiles() ?: emptyArray()).forEach { file ->
        if (file.isDirectory && file.name in ids) {
            retainedBackupBytes.element += NexusModManager.directorySize(file)
        } else {
            // Any other backup entry, including loose files, goes to the disposable total through
            // directorySize.
            cleanableBytes.element += NexusModManager.directorySize(file)
        }
    }
    ModStorageBreakdown(
        disposableCacheBytes = cleanableBytes.element,
        failedArchiveCacheBytes = failedArchiveCacheBytes.element,
        extractedCacheBytes = extractedCacheBytes.element,
        retainedBackupBytes = retainedBackupBytes.element,
        redundantBackupBytes = redundantBackupSizeBytes,
        redundantBackupCount = safeRedundantPaths.size,
    )
}
