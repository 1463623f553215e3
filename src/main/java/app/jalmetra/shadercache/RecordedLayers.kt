package app.jalmetra.shadercache

import java.io.File
import java.io.RandomAccessFile
import java.util.zip.Inflater
import kotlin.io.use
import org.json.JSONObject

/**
 * The DXVK / vkd3d versions a .foz recorded - read out of its app-info entries
 * without parsing the whole file.
 *
 * Those entries hold a Vulkan applicationInfo block naming the engine
 * ("DXVK" / "vkd3d") and its version. They are JSON, raw or deflated, whose
 * tag is 24 '0' characters, so only those entries are read and inflated -
 * never the rest of the archive.
 */
internal object RecordedLayers {
    /** The first dxvk-<maj>.<min>.<patch> and vkd3d-<maj>.<min>.<patch> recorded
        across [files]; null where none was recorded. */
    fun read(files: List<File>): Pair<String?, String?> {
        var dxvk: String? = null
        var vkd3d: String? = null
        for (file in files) {
            // Per file, so an unreadable or corrupt file does not stop the scan of the rest.
            runCatching {
                forEachAppInfo(file) { json ->
                    val info = json.optJSONObject("applicationInfo") ?: return@forEachAppInfo
                    val engine = info.optString("engineName")
                    // A missing or non-numeric engineVersion falls back to -1 and the entry is
                    // skipped.
                    val version = info.optLong("engineVersion", -1).takeIf { it >= 0 } ?: return@forEachAppInfo
                    val shown = vulkanVersion(version) ?: return@forEachAppInfo
                    when {
                        // First match wins; later files never overwrite an earlier version.
                        engine.equals("DXVK", ignoreCase = true) -> { if (dxvk == null) dxvk = "dxvk-$shown" }
                        engine.startsWith("vkd3d", ignoreCase = true) -> { if (vkd3d == null) vkd3d = "vkd3d-$shown" }
                    }
                }
            }
            // Once both are known, the remaining files are not opened.
            if (dxvk != null && vkd3d != null) break
        }
        return dxvk to vkd3d
    }

    /** VK_MAKE_VERSION packing back into major.minor.patch. */
    internal fun vulkanVersion(encoded: Long): String {
        // 7/10/12-bit fields, e.g. (2 shl 22) or (3 shl 12) or 1 = 8400897 gives "2.3.1".
        val major = (encoded ushr 22) and 0x7F
        val minor = (encoded ushr 12) and 0x3FF
        val patch = encoded and 0xFFF
        return "$major.$minor.$patch"
    }

    /** Entries whose tag is 24 '0' characters are the application-info ones.
        Every other entry in a .foz is skipped here; only these app-info
        entries are read and inflated. */
    private fun forEachAppInfo(file: File, block: (JSONObject) -> Unit) {
        RandomAccessFile(file, "r").use { raf ->
            val length = raf.length()
            if (length < HEADER_BYTES) return
            val magic = ByteArray(MAGIC.size)
            raf.readFully(magic)
            if (!magic.contentEquals(MAGIC)) return

            var offset = HEADER_BYTES
            val entry = ByteArray(ENTRY_HEADER_BYTES)
            while (offset + entry.size <= length) {
                raf.seek(offset)
                raf.readFully(entry)
                // The stored size follows the 40-char key; flags sit at 44 and the uncompressed
                // size at 52.
                val blobSize = uint32(entry, HASH_CHARS)
                val flags = uint32(entry, 44).toInt()
                val uncompressedSize = uint32(entry, 52)
                val payloadAt = offset + entry.size

                // An offset/size that lies breaks the parse; keep what was found.
                if (payloadAt + blobSize > length) return

                // The tag is the first 24 of the 40 key chars.
                if (String(entry, 0, TAG_CHARS, Charsets.US_ASCII) == APP_INFO_TAG &&
                    blobSize <= MAX_APP_INFO_BYTES && uncompressedSize <= MAX_APP_INFO_BYTES
                ) {
                    // Safe toInt: both sizes are capped at 64 KiB by the check above.
                    val blob = ByteArray(blobSize.toInt())
                    // No seek needed: reading the header left the file pointer at payloadAt.
                    raf.readFully(blob)
                    val payload = when (flags) {
                        FLAG_RAW -> blob
                        FLAG_DEFLATE -> inflate(blob, uncompressedSize.toInt())
                        else -> null
                    }
                    // An undecodable payload or malformed JSON is dropped without stopping the
                    // walk.
                    payload?.let { runCatching { JSONObject(String(it, Charsets.UTF_8)) }.getOrNull() }
                        ?.let(block)
                }
                // Advances past the payload whether or not it was read.
                offset = payloadAt + blobSize
            }
        }
    }

    private fun inflate(data: ByteArray, size: Int): ByteArray? {
        val inflater = Inflater()
        return try {
            inflater.setInput(data)
            val out = ByteArray(size)
            // A truncated or short stream yields null unless exactly size bytes came out.
            out.takeIf { inflater.inflate(it) == size }
        } catch (e: Exception) {
            null
        } finally {
            // Frees the native zlib state on every path, including exceptions.
            inflater.end()
        }
    }

    private val MAGIC = byteArrayOf(0x81.toByte()) + "FOSSILIZEDB".toByteArray(Charsets.UTF_8)

    // Tag of the application-info entries.
    private val APP_INFO_TAG = "0".repeat(24)
    private const val ENTRY_HEADER_BYTES = 56
    private const val HEADER_BYTES = 16L
    private const val HASH_CHARS = 40
    private const val TAG_CHARS = 24

    // Larger app-info entries are skipped, never inflated.
    private const val MAX_APP_INFO_BYTES = 64 * 1024
    private const val FLAG_RAW = 1
    private const val FLAG_DEFLATE = 2

    private fun uint32(bytes: ByteArray, at: Int): Long =
        (bytes[at].toLong() and 0xFF) or
            ((bytes[at + 1].toLong() and 0xFF) shl 8) or
            ((bytes[at + 2].toLong() and 0xFF) shl 16) or
            ((bytes[at + 3].toLong() and 0xFF) shl 24)
}
