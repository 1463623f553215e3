package app.jalmetra.shadercache

import java.io.File
import java.io.RandomAccessFile
import kotlin.io.use

/**
 * Reads a .foz archive's key list without a full parse.
 *
 * Each entry is a 56-byte header (40-char hex key, stored payload size, flags, ...)
 * followed by its payload, so the next key offset is
 * `offset + 56 + stored size`. Only the fixed 56-byte headers at
 * those offsets are read - pure RandomAccessFile seeks.
 */
internal object FozArchive {
    private val MAGIC = byteArrayOf(0x81.toByte()) + "FOSSILIZEDB".toByteArray(Charsets.UTF_8)

    /** The 16-byte archive header with a writer-version tag of 6. */
    val HEADER: ByteArray = MAGIC + byteArrayOf(0, 0, 0, 6)

    /**
     * 12 magic bytes plus the 4-byte writer-version tag; only the magic is checked below.
     */
    const val HEADER_BYTES = 16L
    const val ENTRY_HEADER_BYTES = 56
    const val NAME_CHARS = 40

    /**
     * Byte length of the tag field in an app-info entry header. Matches
     * [TAG_CHARS] in [RecordedLayers].
     */
    const val TAG_CHARS = 24

    private val NAME = Regex("[0-9a-f]{40}")

    fun names(file: File): Set<String> {
        val names = HashSet<String>()
        runCatching {
            // On a corrupt offset/size the parse just stops; keys found so far
            // are kept.
            forEachEntry(file) { name, _, _ ->
                names.add(name)
            }
        }
        return names
    }

    /**
     * Visit each entry's key, offset, and total on-disk size (56-byte header +
     * payload).
     */
    fun forEachEntry(file: File, block: (name: String, offset: Long, size: Long) -> Unit) {
        // A missing path or a directory yields no entries rather than throwing.
        if (!file.isFile) return
        RandomAccessFile(file, "r").use { raf ->
            val length = raf.length()
            if (length < HEADER_BYTES) return
            val magic = ByteArray(MAGIC.size)
            raf.readFully(magic)
            if (!magic.contentEquals(MAGIC)) return

            var offset = HEADER_BYTES
            val entryHeader = ByteArray(ENTRY_HEADER_BYTES)
            // A trailing partial header, shorter than 56 bytes, is ignored.
            while (offset + ENTRY_HEADER_BYTES <= length) {
                raf.seek(offset)
                raf.readFully(entryHeader)
                val size = ENTRY_HEADER_BYTES + uint32(entryHeader, 40)
                // An entry running past the end stops the walk; entries already passed to block
                // stay delivered.
                if (offset + size > length) return
                val name = String(entryHeader, 0, NAME_CHARS, Charsets.US_ASCII)
                // A header whose key is not 40 lowercase hex chars is skipped, but the walk still
                // advances by its size.
                if (name.matches(NAME)) block(name, offset, size)
                offset += size
            }
        }
    }

    /**
     * Little-endian unsigned read; masking stops sign extension, e.g. bytes FF 00 00 00 give 255,
     * not -1.
     */
    private fun uint32(bytes: ByteArray, at: Int): Long =
        (bytes[at].toLong() and 0xFF) or
            ((bytes[at + 1].toLong() and 0xFF) shl 8) or
            ((bytes[at + 2].toLong() and 0xFF) shl 16) or
            ((bytes[at + 3].toLong() and 0xFF) shl 24)
}
