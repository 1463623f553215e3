package app.jalmetra.powercontrol.metrics

import java.io.BufferedInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlin.math.roundToInt

/**
 * Reader for DXVK `.dxvk-cache` files. The header is `DXVK` + u32 version + u32 entry_size. From version 8
 * on, entries have a variable size: each stored state is headed by a 4-byte entry header (stage mask in bits
 * 7:0, size in bits 31:8) and a 20-byte hash, followed by `size` bytes of pipeline state. Older versions
 * record a fixed entry size in the header.
 */
object DxvkStateCache {
    const val SUFFIX = ".dxvk-cache"
    const val HEADER_BYTES = 12

    /** Fallback entry size in bytes when neither the header nor a scan provides one. */
    const val DEFAULT_ENTRY_BYTES = 256

    private const val ENTRY_HEADER_BYTES = 4
    private const val HASH_BYTES = 20
    private const val TESSELLATION_STAGES = 0x6 // tessellation control (0x2) | evaluation (0x4)

    /**
     * Upper bound on one entry's size; a larger size word is treated as corrupt and ends the walk.
     */
    private const val MAX_ENTRY_BYTES = 1 shl 20

    class Header(val version: Int, val entrySize: Int) {
        /** Version 8 and later store variable-size entries. */
        val variable: Boolean get() = version >= 8
    }

    class Scan(val entries: Int, val bytes: Long, val tessellation: Boolean?)

    fun readHeader(file: File): Header? = runCatching {
        file.inputStream().use { input ->
            val head = ByteArray(HEADER_BYTES)
            var read = 0
            while (read < head.size) {
                val n = input.read(head, read, head.size - read)
                if (n < 0) break
                read += n
            }
            // A file under 12 bytes yields a short array, which parseHeader rejects.
            parseHeader(head.copyOf(read))
        }
    }.getOrNull()

    /**
     * The parse underneath [readHeader]: `DXVK` + u32 version + u32 entry_size, little-endian, 12 bytes.
     */
    fun parseHeader(bytes: ByteArray): Header? {
        if (bytes.size < HEADER_BYTES) return null
        if (bytes[0].toInt() != 'D'.code || bytes[1].toInt() != 'X'.code ||
            bytes[2].toInt() != 'V'.code || bytes[3].toInt() != 'K'.code) return null
        // Values of 2^31 or more wrap to negative, so entryBytes requires entrySize > 0.
        return Header(le32(bytes, 4).toInt(), le32(bytes, 8).toInt())
    }

    /**
     * Walks the variable-size stream and summarizes the entries that start at or after [fromOffset].
     * Returns null when the header is missing, invalid or not of the variable-size format.
     *
     * [tessellation] is true when any entry uses tessellation stages, false when the whole stream was walked
     * without finding one, and null when the walk was cut short by [expired] before finding one.
     *
     * [expired] is polled every 256 entries; once it returns true the walk stops and the entries counted so
     * far are returned.
     */
    @Throws(IOException::class)
    fun scan(input: InputStream, fromOffset: Long, expired: () -> Boolean): Scan? {
        val stream = if (input is BufferedInputStream) input else BufferedInputStream(input, 64 * 1024)
        val head = ByteArray(HEADER_BYTES)
        if (!readFully(stream, head)) return null
        val header = parseHeader(head)?.takeIf { it.variable } ?: return null
        var offset = HEADER_BYTES.toLong()
        var entries = 0
        var bytes = 0L
        var tessellation = false
        var complete = true
        val entryHead = ByteArray(ENTRY_HEADER_BYTES)
        var seen = 0
        while (true) {
            // Seen is incremented first, so the first poll happens on the 256th pass.
            if (++seen % 256 == 0 && expired()) {
                complete = false
                break
            }
            if (!readFully(stream, entryHead)) break
            val word = le32(entryHead, 0)
            val stages = (word and 0xFFL).toInt()
            val size = (word ushr 8).toInt()
            // The size word holds up to 24 bits, so it is capped at MAX_ENTRY_BYTES. A truncated
            // last entry ends the walk uncounted, and complete stays true.
            if (size <= 0 || size > MAX_ENTRY_BYTES || !skipFully(stream, size.toLong() + HASH_BYTES)) break
            if (stages and TESSELLATION_STAGES != 0) tessellation = true
            // Entries before fromOffset are still checked for tessellation but not counted. An
            // entry at offset 12 with size 100 is counted as 4 + 20 + 100 = 124 bytes, and the
            // next starts at 136.
            if (offset >= fromOffset) {
                entries++
                bytes += ENTRY_HEADER_BYTES + HASH_BYTES + size
            }
            offset += ENTRY_HEADER_BYTES + HASH_BYTES + size
        }
        return Scan(entries, bytes, when {
            tessellation -> true
            !complete -> null
            else -> false
        })
    }

    /**
     * Average bytes per entry: taken from the scanned entries once there are any, else from the header's
     * fixed entry size, else [DEFAULT_ENTRY_BYTES].
     */
    fun entryBytes(header: Header?, scan: Scan?): Double = when {
        // For example, 2400 bytes over 10 entries gives 240.0.
        scan != null && scan.entries > 0 && scan.bytes > 0L -> scan.bytes.toDouble() / scan.entries
        header != null && !header.variable && header.entrySize > 0 -> header.entrySize.toDouble()
        else -> DEFAULT_ENTRY_BYTES.toDouble()
    }

    /**
     * Translates each window's cache growth in bytes into an estimated number of entries, rounded to the
     * nearest whole entry.
     */
    fun compilesByWindow(bytesByWindow: List<Long>, entryBytes: Double): List<Int> = bytesByWindow.map { bytes ->
        if (entryBytes <= 0.0) 0 else (bytes / entryBytes).roundToInt()
    }

    /**
     * Walks the variable-entry stream incrementally across calls. [advance] resumes from the last complete
     * entry and polls its deadline every [CHECK_EVERY] entries.
     */
    class Incremental(private val file: File, private val fromOffset: Long) {
        /**
         * Only latest and caughtUp are volatile; advance updates the other fields without locking,
         * so calls to advance should not overlap.
         */
        @Volatile var latest: Scan? = null
            private set

        /** True when the last pass reached the end of the readable entries. */
        @Volatile var caughtUp: Boolean = false
            private set

        private var headerChecked = false
        private var stopped = false
        private var offset = HEADER_BYTES.toLong()
        private var entries = 0
        private var bytes = 0L
        private var tessellation = false

        fun advance(expired: () -> Boolean) {
            if (stopped) return
            val length = file.length()
            var atEnd = false
            try {
                file.inputStream().use { raw ->
                    val stream = if (raw is BufferedInputStream) raw else BufferedInputStream(raw, 64 * 1024)
                    if (!headerChecked) {
                        val head = ByteArray(HEADER_BYTES)
                        // A short header returns from advance itself, leaving headerChecked,
                        // latest and caughtUp unchanged, so the next call reads the header again.
                        if (!readFully(stream, head)) return
                        val header = parseHeader(head)?.takeIf { it.variable } ?: run {
                            stopped = true
                            return
                        }
                        headerChecked = true
                    } else if (!skipFully(stream, offset)) {
                        return
                    }
                    var seen = 0
                    val entryHead = ByteArray(ENTRY_HEADER_BYTES)
                    while (true) {
                        if (++seen % CHECK_EVERY == 0 && expired()) break
                        // Length is sampled once before opening, so entries appended during a pass
                        // are left for the next call.
                        if (offset + ENTRY_HEADER_BYTES > length || !readFully(stream, entryHead)) {
                            atEnd = true
                            break
                        }
                        val word = le32(entryHead, 0)
                        val stages = (word and 0xFFL).toInt()
                        val size = (word ushr 8).toInt()
                        // A size of zero or over MAX_ENTRY_BYTES sets stopped, so every later
                        // advance returns at once.
                        if (size <= 0 || size > MAX_ENTRY_BYTES) {
                            stopped = true
                            atEnd = true
                            break
                        }
                        val body = size + HASH_BYTES
                        // A partly written entry ends the pass without advancing offset or the
                        // counts, so it is read again in full later.
                        if (offset + ENTRY_HEADER_BYTES + body > length || !skipFully(stream, body.toLong())) {
                            atEnd = true
                            break
                        }
                        if (stages and TESSELLATION_STAGES != 0) tessellation = true
                        if (offset >= fromOffset) {
                            entries++
                            bytes += ENTRY_HEADER_BYTES + body
                        }
                        offset += ENTRY_HEADER_BYTES + body
                    }
                }
            } catch (e: Exception) {
                // Offset and counts move only after a whole entry is consumed, so an I/O failure
                // keeps the last complete entry as the resume point; tessellation then reports
                // null unless already found.
                atEnd = false
            }
            caughtUp = atEnd
            // Counts accumulate across passes.
            latest = Scan(entries, bytes, when {
                tessellation -> true
                atEnd -> false
                else -> null
            })
        }

        companion object {
            const val CHECK_EVERY = 16
        }
    }

    @Throws(IOException::class)
    private fun readFully(input: InputStream, into: ByteArray): Boolean {
        var read = 0
        while (read < into.size) {
            val n = input.read(into, read, into.size - read)
            if (n < 0) return false
            read += n
        }
        return true
    }

    @Throws(IOException::class)
    private fun skipFully(input: InputStream, count: Long): Boolean {
        var remaining = count
        while (remaining > 0) {
            val n = input.skip(remaining)
            if (n <= 0) {
                // Skip may return 0 before the end, so reading one byte tells the end of stream
                // apart from no progress.
                if (input.read() < 0) return false
                remaining--
                continue
            }
            remaining -= n
        }
        return true
    }

    /**
     * Masking with 0xFF stops sign extension, keeping the result within 0 to 2^32 - 1.
     */
    private fun le32(b: ByteArray, at: Int): Long =
        (b[at].toLong() and 0xFF) or
            ((b[at + 1].toLong() and 0xFF) shl 8) or
            ((b[at + 2].toLong() and 0xFF) shl 16) or
            ((b[at + 3].toLong() and 0xFF) shl 24)
}
