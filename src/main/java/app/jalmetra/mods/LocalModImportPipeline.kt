/*
 * Unpacks a staged zip into a staging folder and then makes that folder the install's extracted
 * content. In extractAndRegister, the staging folder is cleared first, then extracted into, then
 * the archive is moved to the install's recorded path, and only then is the content registered.
 * registerStagedContent keeps the old content as a ".previous" sibling until the new folder is in
 * place, puts it back if the move fails, and finally stores the row as READY. Both check for
 * cancellation through ensureNotCanceled: once per archive entry, and once before the swap.
 */
package app.jalmetra.mods

import android.content.Context
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModInstallStatus
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

/** Mod archives: zip, unpacked with each entry kept inside the destination. */
object ModArchiveExtractor {
    /**
     * Being an IOException, it reaches callers that catch I/O failures; shouldDiscardStagedArchive
     * uses it to recognise an archive that isn't a zip.
     */
    class UnsupportedArchiveException(message: String) : IOException(message)

    fun extract(
        archive: File,
        destination: File,
        onProgress: (ModImportProgress) -> Unit,
        ensureNotCanceled: () -> Unit,
    ) {
        val root = destination.canonicalFile
        /**
         * Any failure to open the file as a zip is rethrown as UnsupportedArchiveException,
         * without the original cause.
         */
        val zip = runCatching { ZipFile(archive) }
            .getOrElse { throw UnsupportedArchiveException("Not a zip archive: ${archive.name}") }
        zip.use {
            val entries = zip.entries().toList()
            entries.forEachIndexed { index, entry ->
                ensureNotCanceled()
                val target = File(root, entry.name).canonicalFile
                // Canonical paths resolve "..", so an entry such as "../x" lands outside root and
                // stops the extraction; an entry that resolves to root itself is refused too.
                // Entries written before the refused one stay on disk.
                if (!target.toPath().startsWith(root.toPath()) || target == root) {
                    throw IOException("Archive entry leaves the mod folder: ${entry.name}")
                }
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
                }
                // Progress is per entry: after the 3rd of 4 entries, it reports 0.75.
                onProgress(ModImportProgress("extracting", (index + 1f) / entries.size))
            }
        }
    }

    /** The extracted mod's files and folders, relative to [extractedRoot], in path order. */
    fun listExtractedEntries(extractedRoot: File): List<ModArchiveEntry> =
        extractedRoot.walkTopDown().filter { it != extractedRoot }
            .map { ModArchiveEntry(it.relativeTo(extractedRoot).invariantSeparatorsPath, it.isDirectory, if (it.isFile) it.length() else 0L) }
            .sortedBy { it.path }
            .toList()
}

/** The end of an import: its content moves into the install's folder and the row becomes READY. */
object LocalModImportPipeline {
    suspend fun extractAndRegister(
        context: Context,
        activeImport: ModInstall,
        stagedArchive: File,
        extractDir: File,
        stagingDir: File,
        onProgress: (ModImportProgress) -> Unit,
        ensureNotCanceled: () -> Unit,
    ): ModInstall {
        // Leftovers from an earlier attempt are removed, so they can't mix into this extraction.
        stagingDir.deleteRecursively()
        ModArchiveExtractor.extract(stagedArchive, stagingDir, onProgress, ensureNotCanceled)
        val archive = File(activeImport.archivePath)
        // The archive is moved only after extraction succeeded, and only when it was staged
        // somewhere other than the install's recorded path.
        if (stagedArchive != archive) replaceWithPreparedFile(stagedArchive, archive)
        return registerStagedContent(context, activeImport, stagingDir, extractDir, ensureNotCanceled)
    }

    suspend fun registerStagedContent(
        context: Context,
        activeImport: ModInstall,
        stagingDir: File,
        extractDir: File,
        ensureNotCanceled: () -> Unit,
    ): ModInstall {
        ensureNotCanceled()
        // For example, ".../mod" is kept as ".../mod.previous" during the swap.
        val previous = File("${extractDir.path}.previous")
        previous.deleteRecursively()
        // If the current content can't be moved aside, the method throws before the staging folder
        // is touched.
        if (extractDir.exists() && !extractDir.renameTo(previous)) throw IOException("Can't replace ${extractDir.path}")
        // On failure, the old content is renamed back, without checking whether that rename
        // worked, and the error is thrown.
        if (!stagingDir.renameTo(extractDir)) {
            previous.renameTo(extractDir)
            throw IOException("Can't move the imported mod into ${extractDir.path}")
        }
        // The old content is deleted only once the new folder is in place.
        previous.deleteRecursively()
        val install = activeImport.copy(
            status = ModInstallStatus.READY.name,
            extractedPath = extractDir.absolutePath,
            updatedAt = System.currentTimeMillis(),
        )
        // Storing the row as READY is the last step, after its extractedPath points at content
        // already moved in.
        NexusModManager.dao(context).upsertInstall(install)
        return install
    }
}
