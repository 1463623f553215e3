package app.jalmetra.optimize

import java.nio.charset.Charset

/**
 * How a file's bytes are read and written.
 *
 * [charset] decodes the text after [bom]; [bom] is written back in front of the
 * encoded text. With [lfOnly], CRLF line breaks are written as LF.
 */
class TextCodec(
    val charset: Charset,
    /** Bytes leading the file on disk; decoded-around, reproduced on write. */
    val bom: ByteArray,
    val lfOnly: Boolean,
)
