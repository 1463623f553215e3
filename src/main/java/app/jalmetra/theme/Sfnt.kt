package app.jalmetra.theme

/**
 * Primitives for assembling single-file sfnt (TrueType / OpenType) fonts from
 * a set of tables.
 *
 * It does NO I/O and has zero Android dependencies.
 */
object Sfnt {
    // sfnt version / flavor tags.
    const val FLAVOR_TRUETYPE = 0x00010000 // 1.0
    const val FLAVOR_CFF = 0x4F54544F // 'OTTO'
    const val FLAVOR_APPLE = 0x74727565 // 'true'

    private const val CHECKSUM_MAGIC = 0xB1B0AFBAL
    const val TAG_HEAD = 0x68656164 // 'head'
    const val HEADER = 12
    const val ENTRY = 16
    const val MAX_BYTES = 32 * 1024 * 1024

    /** True for a whole-file flavor we re-wrap. */
    fun isFlavor(flavor: Int): Boolean =
        flavor == FLAVOR_TRUETYPE || flavor == FLAVOR_CFF || flavor == FLAVOR_APPLE

    /** One table inside a parsed font. [data]/[offset] point at the raw font
     *  bytes (zero-copy); [length] is the unpadded table length. */
    class Table(val tag: Int, val data: ByteArray, val offset: Int, val length: Int)

    /**
     * Rebuild a single-file font from `(tag, data, offset, length)` tables.
     * Returns null if the result exceeds [MAX_BYTES] or any `head` is shorter than 12 bytes.
     */
    fun assemble(flavor: Int, tables: List<Table>): ByteArray? {
        /**
         * Tags are compared as unsigned 32-bit values, because the table directory must be in
         * ascending tag order.
         */
        val sorted = tables.sortedBy { it.tag.toLong() and 0xFFFFFFFFL }
        var size = HEADER.toLong() + ENTRY.toLong() * sorted.size
        for (t in sorted) {
            // checkSumAdjustment sits at bytes 8..11 of head, so a shorter head cannot hold it.
            if (t.tag == TAG_HEAD && t.length < 12) return null
            size += pad4(t.length.toLong())
            // The size is checked as a Long on each step, so it is below MAX_BYTES before the Int
            // conversion.
            if (size > MAX_BYTES) return null
        }
        /**
         * The new array is zero-filled, so padding after each table is zero and is counted as zero
         * in checksums.
         */
        val out = ByteArray(size.toInt())
        var pos = writeHeader(out, flavor, sorted.size)
        var headAt = -1
        sorted.forEachIndexed { i, t ->
            t.data.copyInto(out, pos, t.offset, t.offset + t.length)
            if (t.tag == TAG_HEAD) headAt = pos
            pos = record(out, i, t.tag, pos, t.length)
        }
        finish(out, headAt)
        return out
    }

    /** Directory header; returns the next free (4-aligned) offset. */
    fun writeHeader(out: ByteArray, flavor: Int, numTables: Int): Int {
        put32(out, 0, flavor)
        put16(out, 4, numTables)
        var pow = 1; var log = 0
        // pow is the largest power of two not above numTables. For example, 10 tables give pow 8,
        // log 3, searchRange 128 and rangeShift 32.
        while (pow * 2 <= numTables) { pow *= 2; log++ }
        put16(out, 6, pow * 16)
        put16(out, 8, log)
        put16(out, 10, numTables * 16 - pow * 16)
        return HEADER + ENTRY * numTables
    }

    /** One table record + its (already 4-aligned) data; returns next offset. */
    fun record(out: ByteArray, index: Int, tag: Int, pos: Int, length: Int): Int {
        // This must be zero before the head checksum and the whole-file checksum are taken.
        if (tag == TAG_HEAD) put32(out, pos + 8, 0) // clear checkSumAdjustment
        val padded = pad4(length.toLong())
        val e = HEADER + index * ENTRY
        put32(out, e, tag)
        put32(out, e + 4, checksum(out, pos, padded.toInt()).toInt())
        put32(out, e + 8, pos)
        put32(out, e + 12, length)
        return (pos + padded).toInt()
    }

    /** Write file-level checkSumAdjustment = CHECKSUM_MAGIC - checksum(whole file). */
    fun finish(out: ByteArray, headAt: Int) {
        if (headAt < 0) return
        // Masked to 32 bits because the subtraction can go below zero.
        put32(out, headAt + 8, (0xFFFFFFFFL and (CHECKSUM_MAGIC - checksum(out, 0, out.size))).toInt())
    }

    /** Big-endian u32 sum with the final partial word zero-padded. */
    private fun checksum(b: ByteArray, off: Int, len: Int): Long {
        var sum = 0L
        var i = off
        val end = off + len
        while (i < end) {
            var word = 0L
            // Bytes past end count as zero, so a partial last word is zero-padded.
            for (k in 0 until 4) word = (word shl 8) or (if (i + k < end) (b[i + k].toLong() and 0xFF) else 0L)
            sum = (sum + word) and 0xFFFFFFFFL
            i += 4
        }
        return sum
    }

    /**
     * Rounds up to a multiple of 4. For example, 13 gives 16 and 16 stays 16.
     */
    fun pad4(n: Long): Long = (n + 3) and 3L.inv()
    fun u16(b: ByteArray, i: Int): Int = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)
    fun u32(b: ByteArray, i: Int): Long =
        ((b[i].toLong() and 0xFF) shl 24) or ((b[i + 1].toLong() and 0xFF) shl 16) or
            ((b[i + 2].toLong() and 0xFF) shl 8) or (b[i + 3].toLong() and 0xFF)

    fun put16(b: ByteArray, i: Int, v: Int) { b[i] = (v ushr 8).toByte(); b[i + 1] = v.toByte() }
    fun put32(b: ByteArray, i: Int, v: Int) {
        b[i] = (v ushr 24).toByte(); b[i + 1] = (v ushr 16).toByte()
        b[i + 2] = (v ushr 8).toByte(); b[i + 3] = v.toByte()
    }
}
