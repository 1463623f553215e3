package app.jalmetra.utils

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Copies files out of a game's folder or container into the device's Downloads, one folder per game. */
object ContainerFileExporter {
    /** What an export did: [copied] files went to [destinationLabel]; [failed] names the others. */
    class Result(val copied: Int, val destinationLabel: String, val failed: List<String>)

    private const val APP_FOLDER = "JalmeTra"

    /** Where the files of [gameName] go, as the user finds it on the device. */
    fun destinationLabel(gameName: String): String =
        "${Environment.DIRECTORY_DOWNLOADS}/$APP_FOLDER/${folderName(gameName)}"

    /**
     * Copies [files] in order, replacing files of the same name. [onProgress] gets the file's index,
     * name, the bytes copied so far and the file's size, on the copying thread. Cancelling stops at the next block: the
     * files copied before stay, the one being copied is removed.
     */
    suspend fun export(
        context: Context,
        files: List<File>,
        gameName: String,
        onProgress: (index: Int, name: String, copied: Long, total: Long) -> Unit,
    ): Result = withContext(Dispatchers.IO) {
        val destination = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "$APP_FOLDER/${folderName(gameName)}",
        )
        val failed = mutableListOf<String>()
        var copied = 0
        files.forEachIndexed { index, file ->
            val target = File(destination, file.name)
            try {
                if (!destination.isDirectory && !destination.mkdirs()) throw IOException("Can't create $destination")
                val total = file.length()
                onProgress(index, file.name, 0L, total)
                file.inputStream().use { input ->
                    target.outputStream().use { output -> copyCancellable(input, output) { onProgress(index, file.name, it, total) } }
                }
                copied++
            } catch (e: Exception) {
                target.delete()
                if (e is CancellationException) throw e
                failed += file.name
            }
        }
        Result(copied, destinationLabel(gameName), failed)
    }

    /** Copies [input] to [output] in blocks, telling [onCopied] the bytes so far; cancelling stops at the next block. */
    internal suspend fun copyCancellable(input: InputStream, output: OutputStream, onCopied: (Long) -> Unit) {
        val buffer = ByteArray(64 * 1024)
        var done = 0L
        while (true) {
            currentCoroutineContext().ensureActive()
            val read = input.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
            done += read
            onCopied(done)
        }
    }

    private fun folderName(gameName: String): String =
        gameName.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().ifEmpty { "game" }
}
