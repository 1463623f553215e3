package app.jalmetra.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copies files picked on the device into a folder of a game's folder or container. */
object ContainerFileImporter {
    /** A picked file: where the picker hands it, its name and its size (0 when the picker doesn't say). */
    data class PendingFile(val uri: Uri, val name: String, val size: Long)

    /** What an import did: [copied] files went in; [failed] names the others (those already there, unless replaced). */
    class Result(val copied: Int, val failed: List<String>)

    /** [uri]'s name and size, as its provider gives them. */
    fun pendingFile(context: Context, uri: Uri): PendingFile {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val name = cursor.getString(0) ?: uri.lastPathSegment.orEmpty()
                return PendingFile(uri, name, if (cursor.isNull(1)) 0L else cursor.getLong(1))
            }
        }
        return PendingFile(uri, uri.lastPathSegment.orEmpty(), 0L)
    }

    /**
     * Copies [files] in order into [folder] (made when missing), which must lie under [root]. A file
     * of the same name is replaced only with [replaceExisting]. [onProgress] gets the file's index,
     * name, the bytes copied so far and its size, on the copying thread. Each file is written aside
     * and then put in place, so a failed or cancelled copy leaves what was there.
     */
    suspend fun import(
        context: Context,
        files: List<PendingFile>,
        root: File,
        folder: File,
        replaceExisting: Boolean,
        onProgress: (index: Int, name: String, copied: Long, total: Long) -> Unit,
    ): Result = withContext(Dispatchers.IO) {
        if (!folder.canonicalFile.startsWith(root.canonicalFile)) throw IOException("${folder.path} is outside ${root.path}")
        if (!folder.isDirectory && !folder.mkdirs()) throw IOException("Can't create ${folder.path}")
        val failed = mutableListOf<String>()
        var copied = 0
        files.forEachIndexed { index, file ->
            val name = file.name.substringAfterLast('/')
            val target = File(folder, name)
            if (target.exists() && !replaceExisting) {
                failed += file.name
                return@forEachIndexed
            }
            val staged = File(folder, ".$name.part")
            try {
                onProgress(index, name, 0L, file.size)
                val input = context.contentResolver.openInputStream(file.uri) ?: throw IOException("Can't read ${file.name}")
                input.use {
                    staged.outputStream().use { output -> ContainerFileExporter.copyCancellable(input, output) { onProgress(index, name, it, file.size) } }
                }
                if (target.exists() && !target.delete() || !staged.renameTo(target)) throw IOException("Can't write ${target.path}")
                copied++
            } catch (e: Exception) {
                staged.delete()
                if (e is CancellationException) throw e
                failed += file.name
            }
        }
        Result(copied, failed)
    }
}
