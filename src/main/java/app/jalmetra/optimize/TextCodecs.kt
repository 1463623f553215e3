package app.jalmetra.optimize

/**
 * Detects and represents the text encoding/framing of a file the optimizer
 * rewrites, so each file is written back in the encoding it was found in.
 */
object TextCodecs {

    /** Bytes of the UTF-8 byte-order mark. */
    private val UTF8_BOM = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
    private val UTF16LE_BOM = byteArrayOf(0xFF.toByte(), 0xFE.toByte())
    private val UTF16BE_BOM = byteArrayOf(0xFE.toByte(), 0xFF.toByte())

    /**
     * An empty prefix always matches, since all() over no indices is true.
     */
    private fun ByteArray.startsWith(prefix: ByteArray): Boolean =
        size >= prefix.size && prefix.indices.all { this[it] == prefix[it] }

    /** The encoding implied by a byte-order mark, or null if there is none. */
    private fun detected(bytes: ByteArray): TextCodec? =
        when {
            bytes.startsWith(UTF8_BOM) -> TextCodec(Charsets.UTF_8, UTF8_BOM, lfOnly = false)
            bytes.startsWith(UTF16LE_BOM) -> TextCodec(Charsets.UTF_16LE, UTF16LE_BOM, lfOnly = false)
            bytes.startsWith(UTF16BE_BOM) -> TextCodec(Charsets.UTF_16BE, UTF16BE_BOM, lfOnly = false)
            else -> null
        }

    /**
     * Encodings this code knows how to handle. Anything else is rejected with a
     * [FormatException].
     */
    private val KNOWN = setOf("default", "UTF8UnixLF", "UTF16", "UTF16LE", "UTF16UnixLE")

    private fun check(encoding: String) {
        if (encoding !in KNOWN) {
            // Both codecFor and forNewFile call this first, so an unknown name fails before any
            // bytes are inspected.
            throw FormatException("unknown encoding $encoding")
        }
    }

    /**
     * How to read [bytes] under [encoding]. `default` keeps the byte-order mark
     * found in the file, or falls back to plain UTF-8. The other encodings fix the
     * charset and keep a matching mark if the file has one.
     */
    fun codecFor(bytes: ByteArray, encoding: String): TextCodec {
        check(encoding)
        val found = detected(bytes)
        // Only default lets a found mark choose the charset; the named encodings fix the charset
        // and keep a mark only if it matches.
        return when (encoding) {
            // UTF-8 written with LF breaks; a UTF-8 mark found in the file is kept.
            "UTF8UnixLF" -> TextCodec(Charsets.UTF_8, if (found?.charset == Charsets.UTF_8) UTF8_BOM else ByteArray(0), lfOnly = true)
            // A big-endian UTF-16 mark is kept as found; otherwise UTF-16LE.
            "UTF16" -> if (found != null && found.charset == Charsets.UTF_16BE) found else TextCodec(
                Charsets.UTF_16LE,
                if (found?.charset == Charsets.UTF_16LE) UTF16LE_BOM else ByteArray(0),
                lfOnly = false,
            )
            "UTF16LE" -> TextCodec(
                Charsets.UTF_16LE,
                if (found?.charset == Charsets.UTF_16LE) UTF16LE_BOM else ByteArray(0),
                lfOnly = false,
            )
            // UTF-16LE written with LF breaks; a UTF-16LE mark found in the file is kept.
            "UTF16UnixLE" -> TextCodec(
                Charsets.UTF_16LE,
                if (found?.charset == Charsets.UTF_16LE) UTF16LE_BOM else ByteArray(0),
                lfOnly = true,
            )
            else -> found ?: TextCodec(Charsets.UTF_8, ByteArray(0), lfOnly = false)
        }
    }

    /**
     * The codec for a file that does not exist yet.
     */
    fun forNewFile(encoding: String): TextCodec {
        // Of the named encodings only UTF16 writes a mark on a new file, while in codecFor it
        // keeps one only if found.
        check(encoding)
        return when (encoding) {
            // UTF-16LE without a mark, written with LF breaks.
            "UTF16UnixLE" -> TextCodec(Charsets.UTF_16LE, ByteArray(0), lfOnly = true)
            // UTF-16LE with its `FF FE` mark.
            "UTF16" -> TextCodec(Charsets.UTF_16LE, UTF16LE_BOM, lfOnly = false)
            "UTF16LE" -> TextCodec(Charsets.UTF_16LE, ByteArray(0), lfOnly = false)
            "UTF8UnixLF" -> TextCodec(Charsets.UTF_8, ByteArray(0), lfOnly = true)
            else -> TextCodec(Charsets.UTF_8, ByteArray(0), lfOnly = false)
        }
    }

    fun decode(bytes: ByteArray, codec: TextCodec): String {
        // A file without the codec's mark decodes from byte 0; with a UTF-8 mark, a 5-byte file
        // decodes bytes 3 to 4.
        val offset = if (bytes.startsWith(codec.bom) && codec.bom.isNotEmpty()) codec.bom.size else 0
        return String(bytes, offset, bytes.size - offset, codec.charset)
    }

    /** Encode [text] with the codec's charset and put the codec's BOM in front. */
    fun encode(text: String, codec: TextCodec): ByteArray {
        // Only CRLF pairs are rewritten; a lone CR stays. Example: "a\r\nb" as UTF-8 with a mark
        // becomes EF BB BF 61 0A 62.
        val body = (if (codec.lfOnly) text.replace("\r\n", "\n") else text).toByteArray(codec.charset)
        return codec.bom + body
    }
}
