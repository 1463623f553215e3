/*
 * Installs a versioned helper bundle, an executable stub plus a properties file, under the app's
 * files directory. downloadAndExtract runs on the IO dispatcher, fetches the zstd-compressed tar
 * through SteamService only when no local archive exists, then has ensureExtracted unpack it and
 * clears UbisoftHelperConfig's cache so the new properties are read. isReady, which checks that
 * both required files exist, lets both steps return early once an install is complete. Extraction
 * is synchronized, so concurrent callers never write the same files at once.
 */
package app.jalmetra.service.ubisoft

import android.content.Context
import app.jalmetra.service.SteamService
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorInputStream

object UbisoftHelperArchive {
    /**
     * VERSION is part of both the archive name and the cache directory, so a new value points to a
     * fresh directory and forces a new download and extraction.
     */
    const val VERSION = "20261116"
    const val ARCHIVE = "ubihost-$VERSION.tzst"
    const val CONFIG = "ubihost.properties"
    const val STUB = "ubihost.exe"

    /**
     * Readiness means both of these names exist as regular files in the versioned directory; their
     * contents are not checked.
     */
    private val required = setOf(STUB, CONFIG)

    fun directory(filesDir: File): File = File(filesDir, "ubisoft/ubihost-$VERSION")

    fun stub(filesDir: File): File = File(directory(filesDir), STUB)

    fun configFile(filesDir: File): File = File(directory(filesDir), CONFIG)

    fun isReady(filesDir: File): Boolean = required.all { File(directory(filesDir), it).isFile }

    internal fun loadConfig(filesDir: File): Properties {
        val config = configFile(filesDir)
        // Callers must have run an install first, otherwise this fails instead of returning empty
        // properties.
        if (!config.isFile) throw IllegalStateException("Ubisoft helper archive is not installed")
        return Properties().also { properties -> FileInputStream(config).use { properties.load(it) } }
    }

    @Synchronized
    fun ensureExtracted(
        filesDir: File,
        openArchive: () -> InputStream,
    ): File {
        val target = directory(filesDir)
        if (isReady(filesDir)) return target
        // The isDirectory check is needed because mkdirs also returns false when the directory
        // already exists.
        if (!target.isDirectory && !target.mkdirs()) {
            throw IllegalStateException("Cannot create Ubisoft helper cache")
        }
        openArchive().use { raw ->
            ZstdCompressorInputStream(raw).use { tzst ->
                TarArchiveInputStream(tzst).use { tar ->
                    var entry = tar.nextTarEntry
                    while (entry != null) {
                        if (entry.isFile) {
                            // Entries are flattened to their file name so they stay inside the target directory
                            val name = File(entry.name).name
                            // For example, an entry "bin/ubihost.exe" is written as "ubihost.exe";
                            // two entries with the same file name overwrite each other and the
                            // last one wins.
                            if (name.isNotEmpty() && name != "." && name != "..") {
                                // copyTo reads only the current entry's bytes, because the tar
                                // stream reports end of input at the entry boundary.
                                FileOutputStream(File(target, name)).use { output -> tar.copyTo(output) }
                            }
                        }
                        entry = tar.nextTarEntry
                    }
                }
            }
        }
        // An archive that lacks either required file fails here, but any files it did contain stay
        // on disk.
        if (!isReady(filesDir)) throw IllegalStateException("Ubisoft helper archive is incomplete")
        return target
    }

    suspend fun downloadAndExtract(
        context: Context,
        onProgress: (Float) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        if (isReady(context.filesDir)) return@withContext directory(context.filesDir)

        val archive = File(context.filesDir, ARCHIVE)
        // An archive already on disk is reused without downloading it again.
        if (!archive.isFile) {
            SteamService.fetchFileWithFallback(ARCHIVE, archive, context, onProgress)
        }
        // The fetch may return without producing the file, so its presence is checked again.
        if (!archive.isFile) throw IllegalStateException("Ubisoft helper archive is missing")

        val extracted = ensureExtracted(context.filesDir) { FileInputStream(archive) }
        // Drops properties cached before this install, so the next lookup loads the freshly
        // extracted config.
        UbisoftHelperConfig.reset()
        extracted
    }
}
