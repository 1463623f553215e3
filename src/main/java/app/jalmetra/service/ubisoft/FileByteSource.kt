/*
 * Serves positioned reads from a local file through one RandomAccessFile, kept open until close.
 */
package app.jalmetra.service.ubisoft

import java.io.File
import java.io.RandomAccessFile

class FileByteSource(file: File) : ByteSource {
    private val raf = RandomAccessFile(file, "r")
    override val size: Long = raf.length()

    override fun read(position: Long, length: Int): ByteArray {
        val out = ByteArray(length)
        raf.seek(position)
        // Throws EOFException instead of returning fewer bytes when the file ends first.
        raf.readFully(out)
        return out
    }

    override fun close() = raf.close()
}
