/*
 * Parses the fixed header and table directory, pulls each table's bytes in directory order from a
 * single Brotli stream, then undoes the transforms before handing the tables to `Sfnt.assemble`.
 * The glyf stream must be rebuilt before hmtx, because the rebuilt glyphs supply the xMin values
 * that a transformed hmtx omits. Every read goes through a bounded `Reader` that throws
 * `IOException` at its end, and `decode` turns that and any runtime error into null.
 */
package app.jalmetra.theme

import org.brotli.dec.BrotliInputStream
import java.io.ByteArrayInputStream
import java.io.IOException

/**
 * Converts a WOFF2 file to its plain sfnt (TTF/OTF) encoding per the WOFF 2.0 spec: the table
 * directory, one Brotli stream holding every table, and the glyf/loca and hmtx transforms undone.
 * Collections (`ttcf`) are not handled. Like [WoffDecoder], every failure returns null.
 */
object Woff2Decoder {
    private const val SIGNATURE = 0x774F4632L // 'wOF2'
    /**
     * Size of the fixed header; the table directory begins right after it.
     */
    private const val HEADER = 48
    private const val FLAVOR_COLLECTION = 0x74746366 // 'ttcf'
    private const val TAG_GLYF = 0x676C7966
    private const val TAG_LOCA = 0x6C6F6361
    private const val TAG_HMTX = 0x686D7478
    private const val TAG_HHEA = 0x68686561
    private const val TAG_HEAD = 0x68656164

    /**
     * Each four-character tag is packed big-endian into an `Int`. A table's position in this list
     * is the 6-bit index its directory flags use, so index 0 is `cmap` and index 10 is `glyf`.
     */
    private val KNOWN_TAGS = listOf(
        "cmap", "head", "hhea", "hmtx", "maxp", "name", "OS/2", "post", "cvt ", "fpgm", "glyf", "loca", "prep",
        "CFF ", "VORG", "EBDT", "EBLC", "gasp", "hdmx", "kern", "LTSH", "PCLT", "VDMX", "vhea", "vmtx", "BASE",
        "GDEF", "GPOS", "GSUB", "EBSC", "JSTF", "MATH", "CBDT", "CBLC", "COLR", "CPAL", "SVG ", "sbix", "acnt",
        "avar", "bdat", "bloc", "bsln", "cvar", "fdsc", "feat", "fmtx", "fvar", "gvar", "hsty", "just", "lcar",
        "mort", "morx", "opbd", "prop", "trak", "Zapf", "Silf", "Glat", "Gloc", "Feat", "Sill",
    ).map { t -> t.fold(0) { acc, c -> (acc shl 8) or c.code } }

    /**
     * `dataLength` is the table's size in the decompressed stream, which differs from `origLength`
     * when a transform is applied. `data` is filled after decompression and replaced when a
     * transform is undone.
     */
    private class Entry(val tag: Int, val origLength: Long, val transformed: Boolean, val dataLength: Long) {
        var data: ByteArray = ByteArray(0)
    }

    /**
     * Truncated input and bad Brotli data surface as `IOException`, while out-of-range reads
     * surface as runtime exceptions; both give null.
     */
    fun decode(woff2: ByteArray): ByteArray? = try {
        decodeOrNull(woff2)
    } catch (e: RuntimeException) {
        null
    } catch (e: IOException) {
        null
    }

    private fun decodeOrNull(b: ByteArray): ByteArray? {
        if (b.size < HEADER || Sfnt.u32(b, 0) != SIGNATURE) return null
        val flavor = Sfnt.u32(b, 4).toInt()
        if (flavor == FLAVOR_COLLECTION || !Sfnt.isFlavor(flavor)) return null
        // The length declared at offset 8 may not exceed the bytes actually given.
        if (Sfnt.u32(b, 8) > b.size) return null
        val numTables = Sfnt.u16(b, 12)
        // A font with no tables, or with a nonzero reserved field, is refused.
        if (numTables == 0 || Sfnt.u16(b, 14) != 0) return null
        val compressedSize = Sfnt.u32(b, 20)

        val reader = Reader(b, HEADER)
        val entries = ArrayList<Entry>(numTables)
        var total = 0L
        repeat(numTables) {
            val flags = reader.u8()
            // The low six bits index `KNOWN_TAGS`; the value 63 means an explicit four-byte tag
            // follows.
            val tag = if (flags and 0x3F == 63) reader.u32().toInt() else KNOWN_TAGS[flags and 0x3F]
            val version = flags ushr 6
            val origLength = reader.base128()
            // glyf and loca are transformed at version 0 (3 means untouched); every other table
            // is untouched at version 0.
            val transformed = if (tag == TAG_GLYF || tag == TAG_LOCA) version == 0 else version != 0
            val dataLength = if (transformed) reader.base128() else origLength
            // Only glyf, loca and hmtx have transforms undone here; any other transformed table
            // refuses the font.
            if (transformed && tag != TAG_GLYF && tag != TAG_LOCA && tag != TAG_HMTX) return null
            if (origLength > Sfnt.MAX_BYTES) return null
            total += dataLength
            // The limit applies to the sum of decompressed sizes, which bounds every allocation
            // made below.
            if (total > Sfnt.MAX_BYTES) return null
            entries.add(Entry(tag, origLength, transformed, dataLength))
        }
        // The compressed stream must lie wholly inside the input.
        if (reader.pos + compressedSize > b.size) return null

        val stream = BrotliInputStream(ByteArrayInputStream(b, reader.pos, compressedSize.toInt()))
        stream.use { input ->
            for (e in entries) {
                e.data = ByteArray(e.dataLength.toInt())
                var n = 0
                // `read` may return fewer bytes than asked, so reading loops until the table is
                // full. A stream that ends early gives null.
                while (n < e.data.size) {
                    val read = input.read(e.data, n, e.data.size - n)
                    if (read < 0) return null
                    n += read
                }
            }
        }

        // If a tag repeats, the later entry is the one looked up.
        val byTag = entries.associateBy { it.tag }
        val glyf = byTag[TAG_GLYF]
        val loca = byTag[TAG_LOCA]
        // glyf and loca must both be transformed or both untouched, because rebuilding glyf
        // produces loca too.
        if ((glyf?.transformed == true) != (loca?.transformed == true)) return null
        var xMins: ShortArray? = null
        if (glyf != null && glyf.transformed) {
            val rebuilt = Glyf(glyf.data).rebuild() ?: return null
            glyf.data = rebuilt.glyf
            // `loca` exists here, because the check above requires it whenever glyf is
            // transformed.
            loca!!.data = rebuilt.loca
            if (loca.data.size.toLong() != loca.origLength) return null
            xMins = rebuilt.xMins
        }
        val hmtx = byTag[TAG_HMTX]
        // A transformed hmtx can only be rebuilt when glyf was transformed, since only that path
        // yields xMins.
        if (hmtx != null && hmtx.transformed) {
            val hhea = byTag[TAG_HHEA] ?: return null
            val mins = xMins ?: return null
            // Offset 34 of hhea holds `numberOfHMetrics`.
            hmtx.data = rebuildHmtx(hmtx.data, Sfnt.u16(hhea.data, 34), mins) ?: return null
        }
        if (byTag[TAG_HEAD]?.let { it.data.size < 12 } == true) return null
        return Sfnt.assemble(flavor, entries.map { Sfnt.Table(it.tag, it.data, 0, it.data.size) })
    }

    /** hmtx with its left side bearings taken from the glyphs' xMin where the transform dropped them. */
    private fun rebuildHmtx(t: ByteArray, numHMetrics: Int, xMins: ShortArray): ByteArray? {
        // Bit 0 of the flags drops the side bearings of the first `numHMetrics` glyphs, and bit 1
        // drops those of the rest; each dropped value is replaced by the glyph's xMin.
        val numGlyphs = xMins.size
        if (numHMetrics < 1 || numHMetrics > numGlyphs) return null
        val r = Reader(t, 0)
        val flags = r.u8()
        val advances = IntArray(numHMetrics) { r.u16() }
        val lsbs = IntArray(numGlyphs) { i ->
            when {
                i < numHMetrics && flags and 1 == 0 -> r.s16()
                i >= numHMetrics && flags and 2 == 0 -> r.s16()
                else -> xMins[i].toInt()
            }
        }
        // Advance and bearing pairs come first, then bearings alone; for example, 3 metrics over 5
        // glyphs give 3 × 4 + 2 × 2 = 16 bytes.
        val out = ByteArray(numHMetrics * 4 + (numGlyphs - numHMetrics) * 2)
        var p = 0
        for (i in 0 until numGlyphs) {
            if (i < numHMetrics) {
                Sfnt.put16(out, p, advances[i]); p += 2
            }
            Sfnt.put16(out, p, lsbs[i]); p += 2
        }
        return out
    }

    private class Rebuilt(val glyf: ByteArray, val loca: ByteArray, val xMins: ShortArray)

    /** Undoes the glyf transform: seven streams of contours, points, flags, triplets, composites, boxes and instructions. */
    private class Glyf(t: ByteArray) {
        private val head = Reader(t, 0)
        private val optionFlags: Int
        private val numGlyphs: Int
        private val indexFormat: Int
        private val nContours: Reader
        private val nPoints: Reader
        private val flagStream: Reader
        private val glyphs: Reader
        private val composites: Reader
        private val bboxBitmap: Reader
        private val bboxes: Reader
        private val instructions: Reader
        private val overlap: Reader?

        init {
            // The header holds the version (skipped), option flags, glyph count, loca index
            // format, then seven stream sizes. The streams follow one another in that order.
            head.u16()
            optionFlags = head.u16()
            numGlyphs = head.u16()
            indexFormat = head.u16()
            val sizes = IntArray(7) { head.u32().toInt() }
            var at = head.pos
            fun next(size: Int) = Reader(t, at, at + size).also { at += size }
            nContours = next(sizes[0])
            nPoints = next(sizes[1])
            flagStream = next(sizes[2])
            glyphs = next(sizes[3])
            composites = next(sizes[4])
            // The bbox stream opens with a bitmap of one bit per glyph, rounded up to whole 32-bit
            // words; 40 glyphs take 8 bytes. The boxes themselves follow the bitmap.
            val bitmapSize = 4 * ((numGlyphs + 31) / 32)
            bboxBitmap = Reader(t, at, at + bitmapSize)
            bboxes = Reader(t, at + bitmapSize, at + sizes[5])
            at += sizes[5]
            instructions = next(sizes[6])
            // Option bit 0 adds an overlap bitmap with one bit per glyph after the instruction
            // stream.
            overlap = if (optionFlags and 1 != 0) next((numGlyphs + 7) / 8) else null
        }

        /**
         * Bits are read most significant first: glyph 0 is the top bit of the first byte.
         */
        private fun bit(r: Reader, i: Int) = (r.bytes[r.start + (i shr 3)].toInt() shr (7 - (i and 7))) and 1 == 1

        fun rebuild(): Rebuilt? {
            val out = Out()
            val loca = IntArray(numGlyphs + 1)
            val xMins = ShortArray(numGlyphs)
            for (g in 0 until numGlyphs) {
                // Each glyph's offset is taken before writing, so `loca[g + 1] - loca[g]` is glyph
                // g's padded size.
                loca[g] = out.size
                val contours = nContours.s16()
                val hasBox = bit(bboxBitmap, g)
                when {
                    // An empty glyph writes no bytes and must have no box.
                    contours == 0 -> if (hasBox) return null
                    // A composite glyph's box is always stored explicitly.
                    contours == -1 -> {
                        if (!hasBox) return null
                        val box = IntArray(4) { bboxes.s16() }
                        out.s16(-1); box.forEach(out::s16)
                        xMins[g] = box[0].toShort()
                        var hasInstructions = false
                        do {
                            val flags = composites.u16()
                            out.u16(flags); out.u16(composites.u16())
                            // Bit 0x0001 widens the two arguments to 4 bytes. Bits 0x0008, 0x0040
                            // and 0x0080 add a scale of 2, 4 or 8 bytes, and 0x0100 on any
                            // component means instructions follow. Components continue while
                            // 0x0020 is set.
                            var n = if (flags and 0x0001 != 0) 4 else 2
                            n += when {
                                flags and 0x0008 != 0 -> 2
                                flags and 0x0040 != 0 -> 4
                                flags and 0x0080 != 0 -> 8
                                else -> 0
                            }
                            repeat(n) { out.u8(composites.u8()) }
                            if (flags and 0x0100 != 0) hasInstructions = true
                        } while (flags and 0x0020 != 0)
                        if (hasInstructions) copyInstructions(out)
                    }
                    contours > 0 -> simpleGlyph(g, contours, hasBox, out, xMins)
                    else -> return null
                }
                // Padding each glyph to four bytes keeps every offset even, so the short loca
                // format's halved offsets are exact.
                out.align4()
                if (out.size > Sfnt.MAX_BYTES) return null
            }
            loca[numGlyphs] = out.size
            val locaBytes = if (indexFormat == 0) {
                // The short format stores offset ÷ 2 in 16 bits, so glyph data above 0x1FFFF bytes
                // is refused.
                if (out.size / 2 > 0xFFFF) return null
                ByteArray((numGlyphs + 1) * 2).also { l -> loca.forEachIndexed { i, v -> Sfnt.put16(l, i * 2, v / 2) } }
            } else {
                ByteArray((numGlyphs + 1) * 4).also { l -> loca.forEachIndexed { i, v -> Sfnt.put32(l, i * 4, v) } }
            }
            return Rebuilt(out.bytes(), locaBytes, xMins)
        }

        /**
         * The instruction length comes from the glyph stream, and the instruction bytes from their
         * own stream.
         */
        private fun copyInstructions(out: Out) {
            val length = glyphs.u255()
            out.u16(length)
            repeat(length) { out.u8(instructions.u8()) }
        }

        private fun simpleGlyph(g: Int, contours: Int, hasBox: Boolean, out: Out, xMins: ShortArray) {
            val ends = IntArray(contours)
            var points = 0
            for (c in 0 until contours) {
                // End indices are cumulative; contours of 4 and 3 points end at 3 and 6.
                points += nPoints.u255()
                ends[c] = points - 1
            }
            // Every point needs one flag byte, so a short flag stream is refused before the point
            // arrays are sized.
            if (points > flagStream.end - flagStream.pos) throw IOException("truncated")
            val xs = IntArray(points)
            val ys = IntArray(points)
            val onCurve = BooleanArray(points)
            var x = 0
            var y = 0
            for (p in 0 until points) {
                val raw = flagStream.u8()
                // A set high bit marks an off-curve point. The low seven bits choose how many
                // glyph-stream bytes encode the delta and how they split.
                onCurve[p] = raw and 0x80 == 0
                val f = raw and 0x7F
                val dx: Int
                val dy: Int
                when {
                    f < 10 -> { dx = 0; dy = sign(f, ((f and 14) shl 7) + glyphs.u8()) }
                    f < 20 -> { dx = sign(f, (((f - 10) and 14) shl 7) + glyphs.u8()); dy = 0 }
                    // Worked example: f = 30 and a following byte of 0x35 give b0 = 10. Then dx =
                    // −(1 + 0 + 3) = −4 because f is even, and dy = +(1 + 32 + 5) = 38 because bit
                    // 1 of f is set.
                    f < 84 -> {
                        val b0 = f - 20
                        val b1 = glyphs.u8()
                        dx = sign(f, 1 + (b0 and 0x30) + (b1 shr 4))
                        dy = sign(f shr 1, 1 + ((b0 and 0x0C) shl 2) + (b1 and 0x0F))
                    }
                    f < 120 -> {
                        val b0 = f - 84
                        dx = sign(f, 1 + ((b0 / 12) shl 8) + glyphs.u8())
                        dy = sign(f shr 1, 1 + (((b0 % 12) shr 2) shl 8) + glyphs.u8())
                    }
                    f < 124 -> {
                        val b1 = glyphs.u8()
                        val b2 = glyphs.u8()
                        dx = sign(f, (b1 shl 4) + (b2 shr 4))
                        dy = sign(f shr 1, ((b2 and 0x0F) shl 8) + glyphs.u8())
                    }
                    else -> {
                        dx = sign(f, (glyphs.u8() shl 8) + glyphs.u8())
                        dy = sign(f shr 1, (glyphs.u8() shl 8) + glyphs.u8())
                    }
                }
                x += dx; y += dy
                xs[p] = x; ys[p] = y
            }
            // Without a stored box, the box is computed from the decoded points.
            val box = if (hasBox) IntArray(4) { bboxes.s16() } else intArrayOf(xs.min(), ys.min(), xs.max(), ys.max())
            // The xMin is kept for every glyph, for rebuilding hmtx.
            xMins[g] = box[0].toShort()
            out.s16(contours); box.forEach(out::s16)
            ends.forEach(out::u16)
            copyInstructions(out)
            // Flags, then x deltas, then y deltas, each delta in one byte where it fits.
            val xBytes = Out()
            val yBytes = Out()
            var px = 0
            var py = 0
            for (p in 0 until points) {
                var flag = if (onCurve[p]) 0x01 else 0
                // The overlap flag goes only on the first point of a glyph whose overlap bit is
                // set.
                if (p == 0 && overlap != null && bit(overlap, g)) flag = flag or 0x40
                flag = flag or delta(xs[p] - px, 0x02, 0x10, xBytes)
                flag = flag or delta(ys[p] - py, 0x04, 0x20, yBytes)
                px = xs[p]; py = ys[p]
                out.u8(flag)
            }
            out.append(xBytes)
            out.append(yBytes)
        }

        /**
         * A zero delta writes nothing and sets only the `sameOrPositive` bit. Within ±255, one
         * magnitude byte is written with the `short` bit, plus `sameOrPositive` when positive; −7
         * writes 7 and returns `short` alone. Anything larger writes two signed bytes and sets
         * neither bit.
         */
        private fun delta(d: Int, short: Int, sameOrPositive: Int, into: Out): Int = when {
            d == 0 -> sameOrPositive
            d in -255..255 -> { into.u8(kotlin.math.abs(d)); short or (if (d > 0) sameOrPositive else 0) }
            else -> { into.s16(d); 0 }
        }

        /**
         * The low bit of `flag` gives the sign, with 1 positive; the y delta is passed `f shr 1`
         * to use the next bit.
         */
        private fun sign(flag: Int, base: Int) = if (flag and 1 != 0) base else -base
    }

    /**
     * A cursor over `bytes` from `start` up to `end`; reading past `end` throws `IOException`.
     */
    private class Reader(val bytes: ByteArray, val start: Int, val end: Int = bytes.size) {
        var pos = start

        fun u8(): Int {
            if (pos >= end) throw IOException("truncated")
            return bytes[pos++].toInt() and 0xFF
        }

        /**
         * All multi-byte values are big-endian.
         */
        fun u16(): Int = (u8() shl 8) or u8()
        fun s16(): Int = u16().toShort().toInt()
        fun u32(): Long = (u16().toLong() shl 16) or u16().toLong()

        /** UIntBase128: up to five 7-bit groups, no leading zero group, at most 32 bits. */
        fun base128(): Long {
            var value = 0L
            for (i in 0 until 5) {
                val b = u8()
                if (i == 0 && b == 0x80) throw IOException("leading zero")
                // The check runs before each shift, so a value that would pass 32 bits is refused;
                // bytes 0x81 0x00 give 128.
                if (value and 0xFE000000L != 0L) throw IOException("overflow")
                value = (value shl 7) or (b and 0x7F).toLong()
                if (b and 0x80 == 0) return value
            }
            throw IOException("too long")
        }

        /** 255UInt16: one byte, or a marker byte and one or two more. */
        fun u255(): Int = when (val code = u8()) {
            // 253 means a 16-bit word follows; 255 and 254 add 253 and 506 to the next byte, so
            // 255 then 10 gives 263.
            253 -> u16()
            255 -> u8() + 253
            254 -> u8() + 253 * 2
            else -> code
        }
    }

    /**
     * A byte buffer that doubles when full; only the first `size` bytes are meaningful.
     */
    private class Out {
        private var buf = ByteArray(1024)
        var size = 0
            private set

        fun u8(v: Int) {
            if (size == buf.size) buf = buf.copyOf(buf.size * 2)
            buf[size++] = v.toByte()
        }

        fun u16(v: Int) { u8(v ushr 8); u8(v) }
        fun s16(v: Int) = u16(v and 0xFFFF)
        fun align4() { while (size % 4 != 0) u8(0) }
        fun append(o: Out) { for (i in 0 until o.size) u8(o.buf[i].toInt()) }
        /**
         * The result is trimmed to `size` bytes.
         */
        fun bytes(): ByteArray = buf.copyOf(size)
    }
}
