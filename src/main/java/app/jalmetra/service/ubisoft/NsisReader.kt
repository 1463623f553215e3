package app.jalmetra.service.ubisoft

import java.io.ByteArrayOutputStream
import java.util.zip.Inflater

/**
 * Reads an NSIS installer's entry list and extracts the files it ships.
 *
 * Only plain Deflate blocks (no zlib header) are supported; any other block is a hard
 * error, never a partial result.
 */
class NsisReader(
    private val source: ByteSource,
    // How far into the file to look for the first header.
    private val scanLimit: Long = 16L * 1024 * 1024,
) {
    /**
     * dataOffset is relative to Archive.dataStart and points at a 4-byte length word.
     */
    data class Entry(val name: String, val outPath: String, val dataOffset: Long) {
        /** Directly in the output root, no subfolder. */
        fun isRootLevel(): Boolean =
            !outPath.contains('\\') && !outPath.contains('/') &&
                !name.contains('\\') && !name.contains('/')
    }

    class Archive(
        val firstHeaderOffset: Long,
        val dataStart: Long,
        val unicode: Boolean,
        val entries: List<Entry>,
    )

    /**
     * Layout: the 28-byte first header, a 4-byte block word, then the header block; the file data
     * blocks follow it.
     */
    fun open(): Archive {
        val fh = findFirstHeader()
        val head = source.read(fh, FIRST_HEADER_SIZE)
        /**
         * Offset 20 of the first header holds the unpacked header length.
         */
        val headerLength = u32(head, 20).toInt()
        check(headerLength in 64..MAX_HEADER) { "Installer header has an unexpected size ($headerLength)" }
        val word = u32(source.read(fh + FIRST_HEADER_SIZE, 4), 0)
        val blockLength = (word and 0x7fffffffL).toInt()
        /**
         * Bounded before reading, so a corrupt length cannot ask for bytes past the end of the
         * file.
         */
        check(blockLength in 0..MAX_HEADER && fh + FIRST_HEADER_SIZE + 4 + blockLength <= source.size) {
            "Installer header block has an unexpected size ($blockLength)"
        }
        val raw = source.read(fh + FIRST_HEADER_SIZE + 4, blockLength)
        /**
         * The top bit of a block word marks a compressed block; the low 31 bits give its stored
         * length.
         */
        val header = if (word and 0x80000000L != 0L) inflate(raw, headerLength) else raw
        check(header.size == headerLength) { "Installer header did not unpack to its declared size" }
        val dataStart = fh + FIRST_HEADER_SIZE + 4 + blockLength
        val (unicode, entries) = parseHeader(header)
        return Archive(fh, dataStart, unicode, entries)
    }

    /**
     * The payload of [entry], inflated if its block is compressed.
     */
    fun extract(archive: Archive, entry: Entry, maxSize: Int = MAX_FILE): ByteArray {
        val word = u32(source.read(archive.dataStart + entry.dataOffset, 4), 0)
        val length = (word and 0x7fffffffL).toInt()
        check(length in 0..maxSize) { "${entry.name}: block is too large ($length)" }
        val raw = source.read(archive.dataStart + entry.dataOffset + 4, length)
        // A stored block is returned as is; a compressed one is capped at maxSize once unpacked.
        return if (word and 0x80000000L != 0L) inflate(raw, maxSize) else raw
    }

    private fun findFirstHeader(): Long {
        val chunk = 64 * 1024
        var base = 0L
        // Never scans past scanLimit, even when the file is larger.
        val end = minOf(scanLimit, source.size)
        while (base + FIRST_HEADER_SIZE <= end) {
            // The chunk is a multiple of 512, so stepping by 512 inside each chunk keeps file
            // offsets aligned: base 65536 plus i 512 is offset 66048.
            val buf = source.read(base, minOf(chunk.toLong(), source.size - base).toInt())
            var i = 0
            while (i + FIRST_HEADER_SIZE <= buf.size) {
                if (isFirstHeader(buf, i)) return base + i
                // The first header sits on a 512-byte boundary.
                i += 512
            }
            base += chunk
        }
        error("No NSIS header in the installer")
    }

    private fun isFirstHeader(b: ByteArray, at: Int): Boolean {
        // 0xdeadbeef sits at offset 4 and the 12-byte magic at offsets 8 to 19.
        if (u32(b, at + 4) != 0xdeadbeefL) return false
        for (k in MAGIC.indices) if (b[at + 8 + k] != MAGIC[k]) return false
        return true
    }

    private fun parseHeader(h: ByteArray): Pair<Boolean, List<Entry>> {
        val entriesOffset = u32(h, 20).toInt()
        val entryCount = u32(h, 24).toInt()
        val stringsOffset = u32(h, 28).toInt()
        // The product is taken as a Long so a large entry count cannot overflow Int and slip past
        // the bound.
        check(entriesOffset in h.indices && entriesOffset + entryCount.toLong() * ENTRY_SIZE <= h.size) {
            "Installer header has a malformed entry table"
        }
        // Two bytes are needed for the Unicode test below.
        check(stringsOffset in h.indices && stringsOffset < h.size - 1) {
            "Installer header has a malformed string table"
        }
        // Two zero bytes at the start of the string table mark a Unicode installer.
        val unicode = h[stringsOffset] == 0.toByte() && h[stringsOffset + 1] == 0.toByte()
        val strings = Strings(h, stringsOffset, unicode)
        val entries = ArrayList<Entry>()
        // Files met before any directory entry that sets a path keep an empty outPath and so count
        // as root level.
        var outPath = ""
        for (i in 0 until entryCount) {
            // Each entry is 7 little-endian 32-bit words: an opcode, then its parameters at +4,
            // +8, +12 and so on.
            val at = entriesOffset + i * ENTRY_SIZE
            when (u32(h, at).toInt()) {
                EW_CREATEDIR -> {
                    // Only a directory entry that also sets the output path changes it.
                    if (u32(h, at + 8) != 0L) outPath = strings.get(u32(h, at + 4).toInt())
                }
                EW_EXTRACTFILE -> entries.add(
                    Entry(
                        name = strings.get(u32(h, at + 8).toInt()),
                        outPath = outPath,
                        dataOffset = u32(h, at + 12),
                    ),
                )
            }
        }
        return unicode to entries
    }

    private class Strings(private val h: ByteArray, private val base: Int, private val unicode: Boolean) {
        fun get(index: Int): String {
            val out = StringBuilder()
            // The index counts characters, so in a Unicode table index 5 starts at byte base + 10.
            var p = base + if (unicode) index * 2 else index
            while (true) {
                check(p < h.size) { "Unterminated string in the installer header" }
                // Unicode strings are 16-bit little-endian units.
                val c = if (unicode) {
                    u16(h, p).also { p += 2 }
                } else {
                    (h[p].toInt() and 0xff).also { p++ }
                }
                if (c == 0) return out.toString()
                // In Unicode headers code 4 instead takes the 1..4 branch and reads a 16-bit unit.
                if (c == CODE_SKIP && !unicode) {
                    // In ANSI headers the next byte is a literal character.
                    out.append((h[p].toInt() and 0xff).toChar())
                    p++
                } else if (c in 1..4) {
                    // Codes 1-3 reference a language string, shell folder or variable;
                    // code 4 escapes a literal character.
                    val data = u16(h, p)
                    p += 2
                    when (c) {
                        // References are kept as placeholders; the top bit of the data is dropped.
                        CODE_LANG -> out.append("\$L{").append(data and 0x7fff).append('}')
                        CODE_SHELL -> out.append("\$S{").append(data).append('}')
                        CODE_VAR -> out.append("\$V{").append(data and 0x7fff).append('}')
                        else -> out.append(data.toChar()) // a literal character follows
                    }
                } else {
                    // Any other code is a plain character.
                    out.append(c.toChar())
                }
            }
        }
    }

    companion object {
        const val FIRST_HEADER_SIZE = 28
        const val MAX_FILE = 64 * 1024 * 1024

        private const val MAX_HEADER = 64 * 1024 * 1024
        private const val ENTRY_SIZE = 28

        private const val BLOCK_ENTRIES = 2
        private const val BLOCK_STRINGS = 3

        private const val EW_CREATEDIR = 11
        private const val EW_EXTRACTFILE = 20

        private const val CODE_LANG = 1
        private const val CODE_SHELL = 2
        private const val CODE_VAR = 3
        private const val CODE_SKIP = 4

        private val MAGIC = "NullsoftInst".toByteArray(Charsets.US_ASCII)

        /**
         * Little-endian unsigned: bytes EF BE AD DE give 0xdeadbeef.
         */
        internal fun u32(b: ByteArray, at: Int): Long =
            (b[at].toLong() and 0xff) or
                ((b[at + 1].toLong() and 0xff) shl 8) or
                ((b[at + 2].toLong() and 0xff) shl 16) or
                ((b[at + 3].toLong() and 0xff) shl 24)

        internal fun u16(b: ByteArray, at: Int): Int =
            (b[at].toInt() and 0xff) or ((b[at + 1].toInt() and 0xff) shl 8)

        /**
         * Raw Deflate (RFC 1951), with no zlib header. [maxSize] caps a decompression bomb.
         * When the input runs out before the stream ends, one zero byte is fed once, as a raw
         * [Inflater] may need an extra byte to finish; running out again is a truncation.
         */
        fun inflate(data: ByteArray, maxSize: Int): ByteArray {
            val inflater = Inflater(true)
            try {
                inflater.setInput(data)
                // The first capacity guess is twice the input, at least 1 KiB, never above
                // maxSize: a 100-byte input starts at 1024.
                val out = ByteArrayOutputStream(minOf(maxOf(data.size * 2, 1024), maxSize))
                val buffer = ByteArray(64 * 1024)
                var fedPad = false
                while (!inflater.finished()) {
                    val n = inflater.inflate(buffer)
                    if (n > 0) {
                        out.write(buffer, 0, n)
                        // Checked after each write, so at most one 64 KiB buffer goes past maxSize
                        // before it fails.
                        check(out.size() <= maxSize) { "Installer entry unpacks past its limit" }
                    } else if (inflater.needsInput()) {
                        check(!fedPad) { "Installer entry is truncated" }
                        fedPad = true
                        inflater.setInput(ByteArray(1))
                    } else {
                        // Reached when inflate makes no progress yet wants no more input.
                        error("Installer entry is not plain Deflate")
                    }
                }
                return out.toByteArray()
            } finally {
                // Frees the native inflater even when the unpacking fails.
                inflater.end()
            }
        }
    }
}
