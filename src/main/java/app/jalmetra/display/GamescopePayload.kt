package app.jalmetra.display

import android.content.Context
import app.jalmetra.service.SteamService
import app.jalmetra.utils.AssetUtils
import com.winlator.core.TarCompressorUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream

/**
 * The Gamescope payload installer. The payload archive ([ARCHIVE]) is taken from a cached copy in
 * `filesDir`, the bundled asset, or a download, extracted into the gamescope directory and stamped
 * with [VERSION].
 */
object GamescopePayload {
    /** Gamescope payload release archive. */
    const val ARCHIVE = "gamescope-jalmetra-20261121.1.tzst"

    const val VERSION = "20261121.1"

    // Version stamp written into the installed directory.
    private const val STAMP = ".payload.version"

    // Serializes ensure so only one caller at a time touches the archive file.
    private val ensureLock = Mutex()

    fun directory(filesDir: File): File = GamescopeSettings.gamescopeDir(filesDir)

    /** True once installed: `bin/` is present and the stamp matches [VERSION]. */
    fun isReady(filesDir: File): Boolean {
        val dir = directory(filesDir)
        // Both checks are needed: a bin/ without a matching stamp is a partial or older install
        // and gets reinstalled.
        return File(dir, "bin").isDirectory &&
            runCatching { File(dir, STAMP).readText().trim() }.getOrNull() == VERSION
    }

    /**
     * Idempotent ensure. Fast when already ready; else installs from a cached archive, the bundled
     * asset, or a download of the release archive. [onProgress] spans the download.
     */
    suspend fun ensure(
        context: Context,
        onProgress: (Float) -> Unit = {},
    ): File = ensureLock.withLock {
        withContext(Dispatchers.IO) {
            val filesDir = context.filesDir
            if (isReady(filesDir)) return@withContext directory(filesDir)

            val archive = File(filesDir, ARCHIVE)
            // A non-empty cached archive is reused as is. A zero-length one is treated as broken and
            // deleted below.
            if (archive.isFile && archive.length() != 0L) return@withContext install(archive, filesDir)
            archive.delete()
            if (copyFromAssets(context, archive)) {
                // Copying from assets reports no progress of its own, so report completion at once.
                onProgress(1f)
                return@withContext install(archive, filesDir)
            }
            try {
                SteamService.fetchFileWithFallback(ARCHIVE, archive, context, onProgress)
            } catch (e: Exception) {
                // Remove the partial download so a later ensure doesn't take it for a cached archive.
                archive.delete()
                throw e
            }
            install(archive, filesDir)
        }
    }

    /** Copies the bundled archive to [dest]; false when it isn't bundled or the copy fails. */
    private fun copyFromAssets(context: Context, dest: File): Boolean {
        val assets = context.assets
        // Probe first so a missing asset returns false without logging a warning.
        if (!runCatching { assets.open(ARCHIVE).close() }.isSuccess) return false
        return runCatching {
            assets.open(ARCHIVE).use { input ->
                FileOutputStream(dest).use { output -> input.copyTo(output) }
            }
        }.onFailure {
            Timber.w(it, "Failed to copy $ARCHIVE from assets")
            dest.delete()
        }.isSuccess
    }

    /**
     * Extracts [archive] into a temporary directory, stamps it and renames it over the gamescope
     * directory. The archive is deleted afterwards.
     */
    @Synchronized
    internal fun install(archive: File, filesDir: File): File {
        val target = directory(filesDir)
        // Check again under the lock, since another caller may have finished installing while this
        // one waited.
        if (isReady(filesDir)) return target
        // Extract into a sibling .tmp directory so the target is only ever replaced by a complete,
        // stamped tree. Leftovers from a failed run are wiped first.
        val tempDir = File(target.parentFile, target.name + ".tmp")
        AssetUtils.deleteTree(tempDir)
        tempDir.mkdirs()
        if (!TarCompressorUtils.extract(TarCompressorUtils.Type.ZSTD, archive, tempDir)) {
            AssetUtils.deleteTree(tempDir)
            // Drop the archive so the next ensure fetches a fresh copy instead of retrying the
            // same file.
            archive.delete()
            error("Failed to extract $ARCHIVE")
        }
        File(tempDir, STAMP).writeText(VERSION)
        // renameTo does not overwrite an existing non-empty directory, so the old install goes
        // first.
        AssetUtils.deleteTree(target)
        if (!tempDir.renameTo(target)) {
            AssetUtils.deleteTree(tempDir)
            error("Failed to promote $ARCHIVE")
        }
        archive.delete()
        Timber.i("Gamescope payload $VERSION ready at ${target.absolutePath}")
        return target
    }
}
