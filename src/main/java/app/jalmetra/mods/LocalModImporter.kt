package app.jalmetra.mods

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import app.jalmetra.R
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModInstallStatus
import app.jalmetra.db.dao.ModDao
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.zip.ZipException
import kotlinx.coroutines.sync.Mutex

/** What the user picked to import as a mod, and the install it becomes. */
data class LocalModImportRequest(
    val installId: String,
    val appId: String,
    val sourceType: LocalModSourceType,
    val modName: String,
    val sourceName: String,
    val version: String,
    val sizeBytes: Long,
)

/** An import's step ([status]: "copying" or "extracting") and how far it is, 0 to 1. */
data class ModImportProgress(val status: String, val progress: Float)

/** Local mod imports: reading what the user picked (an archive, files or a folder) into the mods' cache. */
object LocalModImporter {
    data class DocumentMetadata(val displayName: String, val sizeBytes: Long?)

    data class SourceEntry(val uri: Uri, val relativePath: String, val directory: Boolean, val sizeBytes: Long?)

    /** The bytes an import copied and their fingerprint (SHA-256, over paths and contents for files and folders). */
    data class CopiedImport(val copiedBytes: Long, val fingerprint: String)

    /** Held while an import checks for duplicate content and registers its own. */
    val contentRegistrationMutex = Mutex()

    suspend fun inspectArchive(context: Context, uri: Uri) = app.jalmetra.mods.inspectArchive(context, uri)

    suspend fun inspectFiles(context: Context, uris: List<Uri>) = app.jalmetra.mods.inspectFiles(context, uris)

    suspend fun inspectFolder(context: Context, treeUri: Uri) = app.jalmetra.mods.inspectFolder(treeUri, context)

    fun queryOpenDocument(context: Context, uri: Uri): DocumentMetadata =
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            ?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                val name = cursor.getString(0)
                val size = if (cursor.isNull(1)) null else cursor.getLong(1)
                DocumentMetadata(name?.takeIf(String::isNotBlank) ?: uri.lastPathSegment.orEmpty(), size)
            } ?: DocumentMetadata(uri.lastPathSegment.orEmpty(), null)

    fun queryTreeDocument(context: Context, documentUri: Uri): DocumentMetadata =
        context.contentResolver.query(
            documentUri,
            arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE),
            null, null, null,
        )?.use { cursor ->
            if (!cursor.moveToFirst()) return@use null
            DocumentMetadata(cursor.getString(0).orEmpty(), if (cursor.isNull(1)) null else cursor.getLong(1))
        } ?: throw IOException(context.getString(R.string.local_mod_unreadable))

    /** Opens [uri]; a failure to open is thrown as [error] (with the cause suppressed in it). */
    fun openLocalInputStream(context: Context, uri: Uri, error: IOException): InputStream? =
        try {
            context.contentResolver.openInputStream(uri)
        } catch (cause: Exception) {
            error.addSuppressed(cause)
            throw error
        }

    fun enumerateLooseFiles(context: Context, uris: List<Uri>, ensureActive: () -> Unit): List<SourceEntry> {
        val usedNames = mutableSetOf<String>()
        val entries = uris.distinct().map { uri ->
            ensureActive()
            val metadata = queryOpenDocument(context, uri)
            SourceEntry(uri, uniqueFileName(safeFileName(metadata.displayName), usedNames), false, metadata.sizeBytes)
        }
        if (entries.isEmpty()) throw IOException(context.getString(R.string.local_mod_empty))
        return entries
    }

    /** [name], or "name (n).ext" when [used] already holds it (ignoring case); the result is added to [used]. */
    private fun uniqueFileName(name: String, used: MutableSet<String>): String {
        val extension = name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        val base = name.substringBeforeLast('.')
        var candidate = name
        var index = 2
        while (!used.add(candidate.lowercase())) {
            candidate = "$base ($index)$extension"
            index++
        }
        return candidate
    }

    /** Every document under the picked folder, depth first, with paths relative to it. */
    fun enumerateFolder(context: Context, treeUri: Uri, ensureActive: () -> Unit): List<SourceEntry> {
        val entries = mutableListOf<SourceEntry>()
        fun walk(parentId: String, prefix: String) {
            val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentId)
            val columns = arrayOf(
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE,
            )
            val children = mutableListOf<Pair<String, SourceEntry>>()
            context.contentResolver.query(childrenUri, columns, null, null, null)?.use { cursor ->
                while (cursor.moveToNext()) {
                    val id: String = cursor.getString(0)
                    val path = prefix + safeFileName(cursor.getString(1).orEmpty())
                    val directory = cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR
                    val size: Long? = if (cursor.isNull(3)) null else cursor.getLong(3)
                    children += id to SourceEntry(DocumentsContract.buildDocumentUriUsingTree(treeUri, id), path, directory, size)
                }
            } ?: throw IOException(context.getString(R.string.local_mod_unreadable))
            children.forEach { (id, entry) ->
                ensureActive()
                entries += entry
                if (entry.directory) walk(id, "${entry.relativePath}/")
            }
        }
        walk(DocumentsContract.getTreeDocumentId(treeUri), "")
        return entries
    }

    fun declaredTotalBytes(context: Context, entries: List<SourceEntry>): Long =
        entries.sumOf { it.sizeBytes ?: queryOpenDocument(context, it.uri).sizeBytes ?: 0L }

    /** A name safe as one path segment: separators and control characters become '_', at most 120 characters. */
    fun safeFileName(name: String): String =
        name.map { if (it == '/' || it == '\\' || it < ' ' || it == ':') '_' else it }.joinToString("")
            .trim().trimStart('.').ifEmpty { "mod" }.truncateAtCodePointBoundary(120)

    fun checkCanceled(context: Context, installId: String) {
        if (ModDownloadRegistry.isCanceled(installId)) {
            throw ModImportCanceledException(context.getString(R.string.nexus_import_canceled))
        }
    }

    /** The request's sources, each once; a request without an id or a name, or with several archives or folders, is refused. */
    fun validateImportRequest(context: Context, request: LocalModImportRequest, sourceUris: List<Uri>, requireSources: Boolean): List<Uri> {
        val uris = sourceUris.distinct()
        val invalid = request.installId.isBlank() || request.appId.isBlank() || request.modName.isBlank() ||
            (request.sourceType != LocalModSourceType.FILES && uris.size > 1)
        if (invalid) throw IOException(context.getString(R.string.local_mod_invalid_request))
        if (requireSources && uris.isEmpty()) throw LocalModSourceRequiredException(context.getString(R.string.local_mod_reselect))
        return uris
    }

    /** A row already under the request's id may be imported again only for the same game and kind of source. */
    fun isCompatibleExistingInstall(previous: ModInstall?, request: LocalModImportRequest): Boolean =
        previous == null || (previous.appId == request.appId && previous.source == request.sourceType.installSource.name)

    /**
     * For a files or folder import that was interrupted after its copy completed: the staged
     * copy's length, so the import goes on from it; null when there is none to go on from.
     */
    fun recoverInterruptedPromotion(context: Context, previousInstall: ModInstall?, stagingDir: File, extractDir: File): Long? =
        previousInstall?.takeIf { it.status == ModInstallStatus.IMPORTING.name && NexusModManager.hasCompletePendingLocalContent(context, it) }
            ?.let { NexusModManager.directorySize(stagingDir) }

    suspend fun copyArchive(
        context: Context,
        request: LocalModImportRequest,
        uri: Uri,
        stagedArchive: File,
        onProgress: (ModImportProgress) -> Unit,
        ensureNotCanceled: () -> Unit,
    ): CopiedImport {
        val digest = MessageDigest.getInstance("SHA-256")
        stagedArchive.parentFile?.mkdirs()
        val copied = openLocalInputStream(context, uri, IOException(context.getString(R.string.local_mod_unreadable)))
            ?.use { input -> stagedArchive.outputStream().use { copy(input, it, digest, request.sizeBytes, onProgress, ensureNotCanceled) } }
            ?: throw IOException(context.getString(R.string.local_mod_unreadable))
        if (copied == 0L) throw IOException(context.getString(R.string.local_mod_empty))
        return CopiedImport(copied, hex(digest.digest()))
    }

    /** Copies the picked files, or the picked folder's tree, into [stagingDir]. */
    suspend fun copyContentSnapshot(
        context: Context,
        request: LocalModImportRequest,
        uris: List<Uri>,
        stagingDir: File,
        onProgress: (ModImportProgress) -> Unit,
        ensureNotCanceled: () -> Unit,
    ): CopiedImport {
        val entries = when (request.sourceType) {
            LocalModSourceType.FOLDER -> enumerateFolder(context, uris.single(), ensureNotCanceled)
            else -> enumerateLooseFiles(context, uris, ensureNotCanceled)
        }.filterNot { it.directory }.sortedWith(LocalModImporterCopyContentSnapshotComparator())
        if (entries.isEmpty()) throw IOException(context.getString(R.string.local_mod_empty_folder))
        stagingDir.deleteRecursively()
        val digest = MessageDigest.getInstance("SHA-256")
        var copied = 0L
        entries.forEach { entry ->
            val target = File(stagingDir, entry.relativePath)
            target.parentFile?.mkdirs()
            digest.update(entry.relativePath.lowercase().toByteArray())
            copied += openLocalInputStream(context, entry.uri, IOException(context.getString(R.string.local_mod_unreadable)))
                ?.use { input ->
                    target.outputStream().use {
                        copy(input, it, digest, request.sizeBytes, onProgress, ensureNotCanceled, copied)
                    }
                } ?: throw IOException(context.getString(R.string.local_mod_unreadable))
        }
        return CopiedImport(copied, hex(digest.digest()))
    }

    private fun copy(
        input: InputStream,
        output: java.io.OutputStream,
        digest: MessageDigest,
        totalBytes: Long,
        onProgress: (ModImportProgress) -> Unit,
        ensureNotCanceled: () -> Unit,
        alreadyCopied: Long = 0L,
    ): Long {
        val buffer = ByteArray(64 * 1024)
        var copied = 0L
        while (true) {
            ensureNotCanceled()
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            digest.update(buffer, 0, read)
            copied += read
            if (totalBytes > 0) onProgress(ModImportProgress("copying", ((alreadyCopied + copied).toFloat() / totalBytes).coerceAtMost(1f)))
        }
        return copied
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    /**
     * Refuses content that another mod of the game imported already (same kind of source and
     * fingerprint): the staged copy is dropped and this import's row goes back to what it was.
     */
    suspend fun rejectDuplicate(
        dao: ModDao,
        activeImport: ModInstall,
        restorablePreviousInstall: ModInstall?,
        stagedArchive: File,
        stagingDir: File,
    ) {
        val existing = dao.getInstallsForApp(activeImport.appId).firstOrNull {
            it.installId != activeImport.installId && it.source == activeImport.source &&
                it.archiveSha256.isNotBlank() && it.archiveSha256 == activeImport.archiveSha256 &&
                it.status != ModInstallStatus.ERROR.name && it.status != ModInstallStatus.CANCELED.name
        } ?: return
        stagedArchive.delete()
        stagingDir.deleteRecursively()
        if (restorablePreviousInstall != null) dao.upsertInstall(restorablePreviousInstall) else dao.deleteInstall(activeImport.installId)
        throw DuplicateLocalModContentException(existing)
    }

    /** An archive that can't be read as one is useless to keep for a retry. */
    fun shouldDiscardStagedArchive(error: Throwable): Boolean =
        error is ZipException || error is ModArchiveExtractor.UnsupportedArchiveException
}
