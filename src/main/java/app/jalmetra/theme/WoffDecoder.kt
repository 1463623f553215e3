package app.jalmetra.theme

import java.util.zip.DataFormatException
import java.util.zip.Inflater

/**
 * Converts a WOFF file to its plain sfnt (TTF/OTF) encoding per the WOFF 1.0
 * spec: a fixed header, per-table directory entries (each optionally
 * zlib-compressed), reconstructed into an sfnt header plus 16-byte records.
 *
 * Validation is strict and every failure (including bugs on hostile input)
 * returns null, never an exception.
 */
object WoffDecoder {
    const val MAX_SFNT_BYTES = 32 * 1024 * 1024
    private const val WOFF_SIGNATURE = 0x774F4646L // 'wOFF'
    private const val WOFF_HEADER = 44
    private const val WOFF_ENTRY = 20
    private const val MAX_TABLES = 4096

    /**
     * Index errors from malformed data are caught, so callers only ever see null.
     */
    fun decode(woff: ByteArray): ByteArray? = try {
        decodeOrNull(woff)
    } catch (e: RuntimeException) {
        null
    }

    /** True if [sfnt] is CFF-flavoured, i.e. starts with the 'OTTO' tag. */
    fun isCff(sfnt: ByteArray): Boolean =
        sfnt.size >= 4 && Sfnt.u32(sfnt, 0) == 0x4F54544FL // 'OTTO'

    private fun decodeOrNull(woff: ByteArray): ByteArray? {
        if (woff.size < WOFF_HEADER) return null
        if (Sfnt.u32(woff, 0) != WOFF_SIGNATURE) return null
        val flavor = Sfnt.u32(woff, 4).toInt()
        if (!Sfnt.isFlavor(flavor)) return null
        val totalLength = Sfnt.u32(woff, 8)
        val numTables = Sfnt.u16(woff, 12)
        if (Sfnt.u16(woff, 14) != 0) return null // reserved must be zero
        if (totalLength > woff.size) return null // truncated or lying header
        if (numTables == 0 || numTables > MAX_TABLES) return null
        val dirEnd = WOFF_HEADER + numTables.toLong() * WOFF_ENTRY
        if (dirEnd > totalLength) return null

        val tables = ArrayList<Table>(numTables)
        val seen = HashSet<Int>()
        // 12-byte sfnt header plus one 16-byte record per table
        var expected = 12L + numTables.toLong() * 16
        for (i in 0 until numTables) {
            val p = WOFF_HEADER + i * WOFF_ENTRY
            val tag = Sfnt.u32(woff, p).toInt()
            val offset = Sfnt.u32(woff, p + 4)
            val compLength = Sfnt.u32(woff, p + 8)
            val origLength = Sfnt.u32(woff, p + 12)
            if (!seen.add(tag)) return null // duplicate table tag
            if (offset < dirEnd) return null // data inside the header region
            // u32 values are Longs, so this sum cannot overflow.
            if (offset + compLength > totalLength) return null // past the file
            // Per spec compLength < origLength marks a compressed table; a
            // stored table must be identical. Decompressed size is capped at
            // origLength, so larger is a lying header.
            if (compLength > origLength) return null
            if (origLength > MAX_SFNT_BYTES) return null
            expected += Sfnt.pad4(origLength)
            // Checked per table, so the allocation below never exceeds MAX_SFNT_BYTES.
            if (expected > MAX_SFNT_BYTES) return null
            // Each toInt fits: offset and compLength lie within totalLength, which is at most
            // woff.size, and origLength is at most MAX_SFNT_BYTES.
            tables.add(Table(tag, offset.toInt(), compLength.toInt(), origLength.toInt()))
        }
        // Compare as unsigned so tags with the top bit set sort after all others.
        tables.sortBy { it.tag.toUInt() } // sfnt records are tag-sorted; WOFF need not be

        val out = ByteArray(expected.toInt())
        var dst = Sfnt.writeHeader(out, flavor, numTables)
        var headAt = -1
        tables.forEachIndexed { i, t ->
            if (t.compLength == t.origLength) {
                System.arraycopy(woff, t.offset, out, dst, t.origLength)
            } else if (!inflate(woff, t.offset, t.compLength, out, dst, t.origLength)) {
                return null
            }
            if (t.tag == 0x68656164) { // 'head'
                if (t.origLength < 12) return null
                headAt = dst
            }
            dst = Sfnt.record(out, i, t.tag, dst, t.origLength)
        }
        Sfnt.finish(out, headAt)
        return out
    }

    /**
     * Inflate exactly [expected] zlib bytes from [src] into [dest] at [at], or
     * fail. No trailing garbage allowed: the stream must end right where its
     * declared length says it does.
     */
    private fun inflate(src: ByteArray, off: Int, len: Int, dest: ByteArray, at: Int, expected: Int): Boolean {
        val inflater = Inflater()
        var ok = false
        try {
            inflater.setInput(src, off, len)
            var n = 0
            while (n < expected) {
                val produced = inflater.inflate(dest, at + n, expected - n)
                // Zero output means the input ran out or the stream ended early; stopping here
                // avoids looping forever.
                if (produced == 0) break
                n += produced
            }
            // A stream may still report not finished after its last output byte until its trailer
            // is read; one more inflate must yield nothing and finish, so any extra data fails.
            if (n == expected &&
                (inflater.finished() || (inflater.inflate(ByteArray(1)) == 0 && inflater.finished()))
            ) {
                ok = true
            }
        } catch (e: DataFormatException) {
            ok = false
        } finally {
            // Frees the native zlib state on every path.
            inflater.end()
        }
        return ok
    }

    private class Table(val tag: Int, val offset: Int, val compLength: Int, val origLength: Int)
}
