package app.jalmetra.utils.launchdependencies

import android.content.Context
import app.jalmetra.data.GameSource
import app.jalmetra.service.epic.EpicService
import com.winlator.container.Container
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * Undoes an EOS SDK replacement in Epic installs by restoring the `.gn-orig`
 * backups of SDKs that still hold a replacement version.
 */
object EpicSdkRestoreDependency : LaunchDependency {
    private const val TAG = "EpicSdkRestore"
    const val SDK_DLL_NAME = "EOSSDK-Win64-Shipping.dll"
    const val BACKUP_SUFFIX = ".gn-orig"
    private const val TEMP_SUFFIX = ".gn-tmp"
    private const val MAX_SEARCH_DEPTH = 6

    data class SdkVersion(val major: Int, val minor: Int, val patch: Int, val build: Int) {
        override fun toString() = "$major.$minor.$patch.$build"
    }

    /** Replacement SDK versions (major, minor, patch). Anything else is left alone. */
    private val replacementVersions = listOf(
        Triple(1, 19, 2),
        Triple(1, 13, 1),
    )

    /** Cached replacement DLL filenames that also need clearing. */
    internal val cachedReplacementFiles = listOf(
        "eossdk-win64-shipping-1.19.2.1.dll",
        "eossdk-win64-shipping-1.13.1.dll",
    )

    override fun appliesTo(container: Container, gameSource: GameSource, gameId: Int): Boolean =
        gameSource == GameSource.EPIC

    override fun isSatisfied(context: Context, container: Container, gameSource: GameSource, gameId: Int): Boolean {
        // Satisfied only when no cached replacement files remain and no SDK backups are left to restore.
        if (cachedFiles(context).any { it.exists() }) return false
        // With no resolvable install root there are no backups to restore.
        val root = installRoot(gameId) ?: return true
        val backups = sdkBackups(root)
        return backups.isEmpty()
    }

    override fun getLoadingMessage(context: Context, container: Container, gameSource: GameSource, gameId: Int): String =
        "Restoring Epic Online Services SDK"

    /**
     * Clears the cached replacement files and restores every SDK backup found
     * under the install root. Failures are logged and the launch goes on.
     */
    override suspend fun install(
        context: Context,
        container: Container,
        callbacks: LaunchDependencyCallbacks,
        gameSource: GameSource,
        gameId: Int,
    ) {
        try {
            withContext(Dispatchers.IO) {
                // The temp variants are deleted as well, since any leftover makes isSatisfied
                // false.
                cachedFiles(context).forEach { it.delete() }

                val root = installRoot(gameId)
                // An exception in one restore skips the remaining backups; they stay on disk, so
                // isSatisfied keeps returning false.
                for (backup in sdkBackups(root)) {
                    val target = File(backup.parentFile, backup.name.removeSuffix(BACKUP_SUFFIX))
                    restore(target)
                }
            }
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "EOS SDK restore failed for gameId=%d, launching anyway", gameId)
        }
    }

    /**
     * Restores [dll] from its `.gn-orig` backup if it is missing, unreadable or
     * still holds a replacement version, then deletes the backup. Other versions
     * are left alone, and the backup is discarded.
     */
    internal fun restore(dll: File) {
        val backup = File(dll.parentFile, dll.name + BACKUP_SUFFIX)
        val version = if (dll.exists()) readProductVersion(dll) else null
        // A missing or unreadable DLL is treated like a replacement and restored from the backup.
        if (version == null || isReplacementVersion(version)) {
            replaceFile(backup, dll)
            Timber.tag(TAG).i("Restored ${dll.absolutePath} (${readProductVersion(dll)}), was $version")
        }
        // The backup is deleted even when the DLL is kept, so isSatisfied turns true once every
        // backup has been handled.
        backup.delete()
    }

    /** Whether [v] matches a replacement version, ignoring the build number. */
    private fun isReplacementVersion(v: SdkVersion): Boolean =
        replacementVersions.any { (major, minor, patch) ->
            v.major == major && v.minor == minor && v.patch == patch
        }

    /** Cached replacement file paths: real name and temp. */
    internal fun cachedFiles(context: Context): List<File> =
        cachedReplacementFiles.flatMap {
            listOf(File(context.filesDir, it), File(context.filesDir, it + TEMP_SUFFIX))
        }

    /** Replaces [target] with [source] atomically through a temp file. */
    private fun replaceFile(source: File, target: File) {
        // The temp file sits in the target's directory so the atomic move stays on one filesystem.
        val tmp = Files.createTempFile(target.toPath().parent, target.name + "-", TEMP_SUFFIX)
        try {
            Files.copy(source.toPath(), tmp, StandardCopyOption.REPLACE_EXISTING)
            Files.move(tmp, target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temp file is gone; this only removes leftovers from a
            // failed copy or move.
            Files.deleteIfExists(tmp)
        }
    }

    /** Epic install root, or null if not resolvable. */
    internal fun installRoot(gameId: Int): File? {
        // Blocks the calling thread until the lookup returns; an empty or null path, or a path
        // that is not a directory, gives null.
        val installPath = runBlocking {
            EpicService.getInstance()?.epicManager?.getGameById(gameId)?.installPath
        }.takeIf { !it.isNullOrEmpty() } ?: return null
        return File(installPath).takeIf { it.isDirectory }
    }

    /** `.gn-orig` backups of the EOS SDK under [root], up to [MAX_SEARCH_DEPTH]. */
    internal fun sdkBackups(root: File?): List<File> {
        if (root == null) return emptyList()
        return root.walkTopDown()
            .maxDepth(MAX_SEARCH_DEPTH)
            .filter { it.isFile && it.name.equals(SDK_DLL_NAME + BACKUP_SUFFIX, ignoreCase = true) }
            .toList()
    }

    /**
     * Reads the VS_FIXEDFILEINFO `ProductVersion` embedded in [file],
     * or null if not found. No PE parser: scans in 1 MiB chunks for the
     * 0xFEEF04BD signature and decodes the product version DWORDs.
     */
    internal fun readProductVersion(file: File): SdkVersion? {
        val signature = byteArrayOf(0xBD.toByte(), 0x04, 0xEF.toByte(), 0xFE.toByte())
        val fixedInfoSize = 24
        return try {
            // Chunked scan, carrying signature.size - 1 bytes between reads so
            // signatures spanning a chunk boundary are not missed.
            val chunkSize = 1024 * 1024
            java.io.RandomAccessFile(file, "r").use { raf ->
                val fileLength = raf.length()
                val buf = ByteArray(chunkSize)
                var carry = ByteArray(0)
                var fileOffset = 0L
                while (fileOffset < fileLength) {
                    raf.seek(fileOffset)
                    val read = raf.read(buf)
                    if (read <= 0) break
                    val window = carry + buf.copyOf(read)
                    val idx = indexOf(window, signature)
                    if (idx >= 0) {
                        // Maps the window index back to a file position: with fileOffset 1048576,
                        // a 3-byte carry and idx 1, absPos is 1048574.
                        val absPos = fileOffset - carry.size + idx
                        if (absPos + fixedInfoSize <= fileLength) {
                            raf.seek(absPos)
                            val info = ByteArray(fixedInfoSize)
                            raf.readFully(info)
                            val bbInfo = java.nio.ByteBuffer.wrap(info).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                            // VS_FIXEDFILEINFO holds the signature, struct version and two
                            // file-version DWORDs first, so offsets 16 and 20 are the product
                            // version MS and LS DWORDs.
                            val ms = bbInfo.getInt(16)
                            val ls = bbInfo.getInt(20)
                            // Each DWORD holds two 16-bit fields: ms 0x00010013 gives major 1,
                            // minor 19.
                            return SdkVersion(
                                major = (ms ushr 16),
                                minor = (ms and 0xFFFF),
                                patch = (ls ushr 16),
                                build = (ls and 0xFFFF),
                            )
                        }
                        // Only the first signature counts; a truncated block yields null rather
                        // than a later match.
                        return null
                    }
                    // Keeps the last signature.size - 1 bytes (3) so a signature split across two
                    // reads is still found.
                    carry = window.copyOfRange(max(0, window.size - (signature.size - 1)), window.size)
                    fileOffset += read
                }
                null
            }
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "Could not read version of ${file.absolutePath}")
            null
        }
    }

    /** First index of [needle] in [haystack], or -1. */
    private fun indexOf(haystack: ByteArray, needle: ByteArray): Int {
        if (needle.isEmpty() || haystack.size < needle.size) return -1
        // The range is inclusive, so a match ending at the last byte is still found.
        for (i in 0..(haystack.size - needle.size)) {
            var match = true
            for (j in needle.indices) {
                if (haystack[i + j] != needle[j]) {
                    match = false
                    break
                }
            }
            if (match) return i
        }
        return -1
    }
}
