/*
 * Uploads the FEX code maps a game session leaves in a container, sending only blocks not uploaded
 * before. uploadAfterSession checks the preference and the installed FEXCore pack, then lists the
 * session's .bin maps newest first and checks each one with readInfo. For each map it filters the
 * records with writeDelta against the container's sent-block record, then gzips and hashes the
 * result and posts it with session metadata. readInfo and forEachRecord walk the same
 * little-endian format of 12-byte records, where reserved records carry an extra 8-byte value and
 * may add a NUL-terminated name padded to 4 bytes. After each successful upload, appendSentBlocks
 * adds the new block keys to the shared in-memory set and to the file, so later maps in the same
 * session also skip them.
 */
package app.jalmetra.utils

import android.content.Context
import android.os.Build
import app.jalmetra.PrefManager
import app.jalmetra.api.ApiResult
import app.jalmetra.api.CodeMapApi
import app.jalmetra.data.GameSource
import com.winlator.container.Container
import com.winlator.contents.ContentsManager
import com.winlator.core.GPUInformation
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream
import org.json.JSONObject
import timber.log.Timber

object FexCodeMaps {
    private const val TAG = "FexCodeMaps"

    /** Sessions that accumulated more files keep only the newest ones. */
    private const val MAX_FILES_PER_SESSION = 10
    /**
     * Maps larger than this are rejected by readInfo before they are read into memory.
     */
    private const val MAX_MAP_BYTES = 8L * 1024 * 1024

    // Binary layout, little-endian.
    const val ENTRY_BYTES = 12
    /**
     * A record with this file id is a control record; its block offset says which kind, and any
     * other file id marks a plain function entry.
     */
    const val RESERVED_FILE_ID = -1L
    const val LOAD_EXTERNAL_LIBRARY = -1
    private const val SET_EXECUTABLE_32 = -18
    private const val SET_EXECUTABLE_64 = -17

    /**
     * A pack can produce code caches only if it ships this 64-bit offline compiler under system32
     * of its install dir; a null dir counts as unsupported.
     */
    @JvmStatic
    fun packSupportsCodeCaches(installDir: File?): Boolean =
        installDir != null && File(installDir, "system32/FEXOfflineCompiler64.exe").isFile

    /**
     * Convenience overload that builds a new ContentsManager on each call.
     */
    @JvmStatic
    fun supportsCodeMaps(context: Context, container: Container): Boolean =
        supportsCodeMaps(context, ContentsManager(context), container)

    @JvmStatic
    fun supportsCodeMaps(context: Context, contentsManager: ContentsManager, container: Container): Boolean {
        // Containers whose emulator is not FEXCore are unsupported, and so are those whose
        // "fexcore-<version>" profile is not installed.
        if (!"fexcore".equals(container.getEmulator(), ignoreCase = true)) return false
        val profile = contentsManager.getProfileByEntryName("fexcore-${container.getFEXCoreVersion()}") ?: return false
        return packSupportsCodeCaches(ContentsManager.getInstallDir(context, profile))
    }

    /**
     * The preference is tested first, so the profile lookup is skipped while uploads are off.
     */
    @JvmStatic
    fun captureEnabled(context: Context, container: Container): Boolean =
        PrefManager.fexCodeMapUploadEnabled && supportsCodeMaps(context, container)

    @JvmStatic
    fun captureEnabled(context: Context, contentsManager: ContentsManager, container: Container): Boolean =
        PrefManager.fexCodeMapUploadEnabled && supportsCodeMaps(context, contentsManager, container)

    /**
     * Directory where the emulator writes new maps inside the container's Wine prefix.
     */
    fun codeMapDir(container: Container): File =
        File(container.getRootDir(), ".wine/drive_c/users/xuser/AppData/Local/fex-emu/codemap/new")

    data class MapInfo(val mainExe: String, val mainFileId: String, val bitness: Int, val entries: Int, val libraries: Int)

    /** Parses one .bin map. Null means a format we don't recognize, so callers must not
     * upload the file and should drop it. */
    fun readInfo(file: File): MapInfo? {
        // The lower bound rejects files shorter than two records before any parsing.
        if (file.length() < ENTRY_BYTES * 2L || file.length() > MAX_MAP_BYTES) return null

        val buf = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        var entries = 0
        var libraries = 0
        var mainFileId: Long? = null
        var bitness = 0

        while (buf.remaining() >= ENTRY_BYTES) {
            val fileId = buf.long
            val blockOffset = buf.int
            // Each non-reserved record is one function entry and has no payload.
            if (fileId != RESERVED_FILE_ID) { entries++; continue }

            when (blockOffset) {
                SET_EXECUTABLE_64, SET_EXECUTABLE_32 -> {
                    // The executable's file id follows the record; a map that ends before it is
                    // malformed.
                    if (buf.remaining() < 8) return null
                    mainFileId = buf.long
                    // If several executable records appear, the last one wins.
                    bitness = if (blockOffset == SET_EXECUTABLE_32) 32 else 64
                }
                LOAD_EXTERNAL_LIBRARY -> {
                    if (buf.remaining() < 8) return null
                    // The library's file id is skipped; only the count is kept.
                    buf.long
                    var end = buf.position()
                    while (end < buf.limit() && buf.get(end) != 0.toByte()) end++
                    if (end >= buf.limit()) return null
                    // Rounds the position just past the NUL up to a multiple of 4; a NUL at index
                    // 30 gives 31 + 3 = 34, masked down to 32.
                    val next = (end + 1 + 3) and 3.inv()
                    // Padding that would run past the end makes the whole map invalid.
                    if (next > buf.limit()) return null
                    buf.position(next)
                    libraries++
                }
                else -> return null
            }
        }

        // Trailing bytes shorter than a record, a missing executable record, or zero function
        // entries all make the map invalid.
        if (buf.hasRemaining() || mainFileId == null || entries == 0) return null

        val name = file.name.removeSuffix(".bin")
        // The name is cut at its last dot and then its last dash, so "app-setup.exe.bin" gives
        // "app"; if that leaves nothing, as with "-x.exe.bin", the text before the last dot ("-x")
        // is used.
        val mainExe = name.substringBeforeLast('.').substringBeforeLast('-').ifEmpty { name.substringBeforeLast('.') }
        // The executable's file id is written as 16 zero-padded hex digits.
        return MapInfo(mainExe, "%016x".format(mainFileId), bitness, entries, libraries)
    }

    /** Uploads the blocks the session's code maps added that were not sent before.
     * Files beyond the newest MAX_FILES_PER_SESSION are deleted; unreadable maps are dropped.
     */
    fun uploadAfterSession(context: Context, container: Container, containerId: String, sessionLengthSec: Int?) {
        if (!captureEnabled(context, container)) return
        // A null listing, such as when the directory is missing, ends the call; sorting newest
        // first makes take and drop below keep the newest maps.
        val files = codeMapDir(container).listFiles { f -> f.isFile && f.name.endsWith(".bin") }
            ?.sortedByDescending { it.lastModified() } ?: return
        if (files.isEmpty()) return

        // Custom Game maps are never uploaded.
        if (ContainerUtils.extractGameSourceFromContainerId(containerId) == GameSource.CUSTOM_GAME) {
            // Maps from this source are deleted unsent so they do not pile up.
            files.forEach { it.delete() }
            return
        }

        files.drop(MAX_FILES_PER_SESSION).forEach {
            Timber.tag(TAG).w("Dropping old code map ${it.name}: more than $MAX_FILES_PER_SESSION pending")
            it.delete()
        }

        // Loaded once and then updated by appendSentBlocks, so a block uploaded from one map is
        // filtered out of the maps after it.
        val sent = readSentBlocks(container)
        val meta = sessionMeta(context, container, containerId, sessionLengthSec)
        for (file in files.take(MAX_FILES_PER_SESSION)) {
            // The preference is checked again before each file, so turning it off stops further
            // uploads and leaves the remaining files in place.
            if (!PrefManager.fexCodeMapUploadEnabled) return // toggled off mid-loop
            var delta: File? = null
            var gz: File? = null
            try {
                val info = readInfo(file)
                if (info == null) {
                    Timber.tag(TAG).w("Dropping unreadable code map ${file.name} (${file.length()} B)")
                    file.delete()
                    continue
                }

                // Temporary files live in the cache dir and are deleted in the finally block
                // whatever the outcome.
                delta = File.createTempFile("codemap-", ".delta", context.cacheDir)
                val newBlocks = writeDelta(file, delta, sent)
                // A map whose function entries were all sent before is deleted without an upload.
                if (newBlocks == 0) {
                    Timber.tag(TAG).i("Code map ${file.name}: ${info.entries} entries, none new")
                    file.delete()
                    continue
                }
                // The delta is parsed again so the metadata describes what is actually sent, not
                // the full map.
                val deltaInfo = readInfo(delta)
                if (deltaInfo == null) {
                    Timber.tag(TAG).w("Code map ${file.name}: delta unreadable")
                    file.delete()
                    continue
                }

                gz = File.createTempFile("codemap-", ".gz", context.cacheDir)
                val sha = gzipAndHash(delta, gz)

                // Copies the shared session metadata so the per-file fields added here do not
                // carry over to the next file.
                val metaObj = JSONObject(meta.toString()).apply {
                    put("mainExe", deltaInfo.mainExe)
                    put("mainFileId", deltaInfo.mainFileId)
                    put("bitness", deltaInfo.bitness)
                    put("entries", deltaInfo.entries)
                    put("libraries", deltaInfo.libraries)
                    // Size and SHA-256 both describe the uncompressed delta, since gzipAndHash
                    // hashes its input bytes.
                    put("size", delta.length())
                    put("sha256", sha)
                }

                when (val result = CodeMapApi.upload(metaObj, gz)) {
                    is ApiResult.Success -> {
                        Timber.tag(TAG).i("Uploaded code map ${file.name}: $newBlocks new of ${info.entries} entries -> ${result.data.key}")
                        // The sent-block record is updated only after a successful upload, so a
                        // failed upload sends the same blocks again next time.
                        file.delete()
                        appendSentBlocks(container, delta, sent)
                    }
                    is ApiResult.HttpError -> {
                        // 400/413 are permanent, so the file leaves; other codes keep it for a retry.
                        Timber.tag(TAG).w("Code map ${file.name} rejected: HTTP ${result.code} ${result.message}")
                        if (result.code == 400 || result.code == 413) file.delete()
                    }
                    is ApiResult.NetworkError -> {
                        // An I/O failure stops the loop; the pending files stay for the next session.
                        Timber.tag(TAG).w("Code map ${file.name} not uploaded: ${result.exception.message}")
                        // Other network errors move on to the next file and keep this one.
                        if (result.exception is IOException) return
                    }
                }
            } catch (e: Exception) {
                // Any other failure is logged and the map is left on disk for a later session.
                Timber.tag(TAG).w(e, "Code map ${file.name} failed")
            } finally {
                gz?.delete()
                delta?.delete()
            }
        }
    }

    /**
     * Per-container record of the block keys already uploaded, kept as fixed 12-byte records
     * appended after each upload, so each upload sends only blocks missing from it.
     */
    internal fun sentBlocksFile(container: Container): File =
        File(container.getRootDir(), ".jalmetra/fex-codemap-sent.bin")

    /**
     * Returns the set of keys for all sent blocks and may rewrite the file without duplicate
     * records as a side effect.
     */
    private fun readSentBlocks(container: Container): HashSet<Long> {
        val keys = HashSet<Long>()
        val file = sentBlocksFile(container)
        if (!file.isFile) return keys

        val bytes = file.readBytes()
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // Only whole records are read; a trailing partial record is ignored, and dropped if the
        // file is compacted.
        while (buf.remaining() >= ENTRY_BYTES) keys.add(blockKey(buf.long, buf.int))

        // The file is append-only; rewrite it compacted once duplicates exceed a tenth of the set.
        val records = bytes.size / ENTRY_BYTES
        // With 1000 distinct keys the file is rewritten once it holds more than 1100 records; a
        // failed rewrite is only logged, and the keys are returned either way.
        if (records > keys.size + keys.size / 10) runCatching {
            val out = ByteBuffer.allocate(keys.size * ENTRY_BYTES).order(ByteOrder.LITTLE_ENDIAN)
            val seen = HashSet<Long>(keys.size)
            // Rewinding restarts the scan at the first record, so the first copy of each key is
            // kept in its original order.
            buf.rewind()
            while (buf.remaining() >= ENTRY_BYTES) {
                val fileId = buf.long
                val blockOffset = buf.int
                if (seen.add(blockKey(fileId, blockOffset))) out.putLong(fileId).putInt(blockOffset)
            }
            file.writeBytes(out.array())
            Timber.tag(TAG).i("Compacted the sent-block file: $records -> ${seen.size} records")
        }.onFailure { Timber.tag(TAG).w(it, "Could not compact the sent-block file") }
        return keys
    }

    /** Block keys a map's function records touch. */
    internal fun blockKeysOf(map: File): Set<Long> {
        // Same key as in the sent-block set, so the result can be compared with it directly;
        // control records are skipped.
        val keys = HashSet<Long>()
        forEachRecord(map.readBytes()) { fileId, blockOffset, _ ->
            if (fileId != RESERVED_FILE_ID) keys.add(blockKey(fileId, blockOffset))
        }
        return keys
    }

    /**
     * Appends the delta's function records in the same 12-byte layout; a failure is logged and
     * leaves the sent-block file unchanged.
     */
    private fun appendSentBlocks(container: Container, delta: File, sent: MutableSet<Long>) = runCatching {
        val out = ByteArrayOutputStream()
        forEachRecord(delta.readBytes()) { fileId, blockOffset, _ ->
            if (fileId != RESERVED_FILE_ID) {
                sent.add(blockKey(fileId, blockOffset))
                out.write(ByteBuffer.allocate(ENTRY_BYTES).order(ByteOrder.LITTLE_ENDIAN).putLong(fileId).putInt(blockOffset).array())
            }
        }
        // Creates the .jalmetra directory on first use.
        sentBlocksFile(container).apply { parentFile?.mkdirs() }.appendBytes(out.toByteArray())
    }.onFailure { Timber.tag(TAG).w(it, "Could not update the sent-block file") }

    /**
     * Combines the file id and the offset, read as unsigned 32 bits, into one Long that the
     * sent-block set and delta filter use as a key.
     */
    private fun blockKey(fileId: Long, blockOffset: Int): Long =
        fileId * 31 + (blockOffset.toLong() and 0xFFFFFFFFL)

    /**
     * Writes every reserved record and the source records whose block was not sent yet;
     * returns the number of new blocks written.
     */
    fun writeDelta(source: File, target: File, sent: Set<Long>): Int {
        // Control records are always copied, so the delta keeps the executable record that
        // readInfo needs.
        val bytes = source.readBytes()
        val out = ByteArrayOutputStream(bytes.size)
        var newBlocks = 0
        forEachRecord(bytes) { fileId, blockOffset, record ->
            if (fileId == RESERVED_FILE_ID || blockKey(fileId, blockOffset) !in sent) {
                // Records are copied byte for byte, including a control record's payload and
                // padding.
                out.write(record)
                if (fileId != RESERVED_FILE_ID) newBlocks++
            }
        }
        // The target is written even when no new blocks are found.
        target.writeBytes(out.toByteArray())
        return newBlocks
    }

    /** Walks a map's records, invoking visit(fileId, blockOffset, rawRecord). Returns on
     * truncated or unknown input, like readInfo. */
    internal fun forEachRecord(bytes: ByteArray, visit: (Long, Int, ByteArray) -> Unit) {
        // Unlike readInfo, bad input ends the walk quietly; records visited before that point have
        // already reached visit.
        val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        while (buf.remaining() >= ENTRY_BYTES) {
            val start = buf.position()
            val fileId = buf.long
            val blockOffset = buf.int
            if (fileId == RESERVED_FILE_ID) {
                when (blockOffset) {
                    SET_EXECUTABLE_64, SET_EXECUTABLE_32 -> {
                        if (buf.remaining() < 8) return
                        buf.long
                    }
                    LOAD_EXTERNAL_LIBRARY -> {
                        if (buf.remaining() < 8) return
                        buf.long
                        var end = buf.position()
                        while (end < buf.limit() && buf.get(end) != 0.toByte()) end++
                        if (end >= buf.limit()) return
                        val next = (end + 1 + 3) and 3.inv()
                        if (next > buf.limit()) return
                        buf.position(next)
                    }
                    else -> return
                }
            }
            // The raw slice covers the 12-byte header plus any payload and padding read for a
            // control record.
            visit(fileId, blockOffset, bytes.copyOfRange(start, buf.position()))
        }
    }

    private fun sessionMeta(
        context: Context,
        container: Container,
        containerId: String,
        sessionLengthSec: Int?,
    ): JSONObject = JSONObject().apply {
        put("store", ContainerUtils.extractGameSourceFromContainerId(containerId).name)
        // If the game id or name cannot be derived from the container id, 0 and "Unknown" are
        // sent.
        put("gameId", runCatching { ContainerUtils.extractGameIdFromContainerId(containerId) }.getOrDefault(0))
        put("gameName", runCatching { ContainerUtils.resolveGameName(containerId) }.getOrDefault("Unknown"))
        put("fexVersion", container.getFEXCoreVersion())
        put("deviceModel", Build.MODEL)
        put("deviceManufacturer", Build.MANUFACTURER)
        // A missing SoC name is sent as JSON null, while a missing or blank GPU renderer is sent
        // as "unknown".
        put("socName", HardwareUtils.getSOCName() ?: JSONObject.NULL)
        put("gpuName", GPUInformation.getRenderer(context)?.takeIf { it.isNotBlank() } ?: "unknown")
        put("androidVersion", Build.VERSION.RELEASE)
        put("appVersion", "1.4.4-catalog-beta")
        put("sessionLengthSec", sessionLengthSec ?: JSONObject.NULL)
    }

    private fun gzipAndHash(source: File, target: File): String {
        // The delta is read once in 64 KiB chunks, and each chunk both updates the digest and goes
        // to the gzip stream.
        val digest = MessageDigest.getInstance("SHA-256")
        source.inputStream().use { input ->
            GZIPOutputStream(target.outputStream()).use { gzip ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    digest.update(buf, 0, n)
                    gzip.write(buf, 0, n)
                }
            }
        }
        // Each digest byte becomes two lowercase hex digits, giving a 64-character string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
