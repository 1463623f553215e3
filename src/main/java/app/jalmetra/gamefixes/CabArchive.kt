package app.jalmetra.gamefixes

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Finds Microsoft cabinets ("MSCF") inside other files (a redistributable installer carries its
 * payload as cabinets), cuts them out, and tidies a cabinet's file table before it is unpacked.
 */
object CabArchive {
    /** A cabinet at [offset] of its carrier, [size] bytes long (its header's cbCabinet). */
    data class Location(val offset: Long, val size: Long)

    private const val HEADER_BYTES = 36
    private const val FLAG_PREV_CABINET = 1
    private const val FLAG_NEXT_CABINET = 2
    private const val FLAG_RESERVE_PRESENT = 4
    private val SIGNATURE = "MSCF".toByteArray(Charsets.US_ASCII)

    /** Every cabinet whose header holds up (reserved fields zero, version 1.3, size inside the file), in file order. */
    fun locateAll(file: File): List<Location> {
        val found = mutableListOf<Location>()
        RandomAccessFile(file, "r").use { raf ->
            val length = raf.length()
            val buffer = ByteArray(1 shl 20)
            var base = 0L
            while (base < length) {
                raf.seek(base)
                val read = raf.read(buffer).takeIf { it > 0 } ?: break
                var next = base + maxOf(1, read - SIGNATURE.size + 1)
                for (i in 0..read - SIGNATURE.size) {
                    if ((0 until SIGNATURE.size).any { buffer[i + it] != SIGNATURE[it] }) continue
                    val location = headerAt(raf, base + i, length) ?: continue
                    found += location
                    next = location.offset + location.size
                    break
                }
                base = next
            }
        }
        return found
    }

    private fun headerAt(raf: RandomAccessFile, offset: Long, length: Long): Location? {
        if (offset + HEADER_BYTES > length) return null
        val header = ByteArray(HEADER_BYTES)
        raf.seek(offset)
        raf.readFully(header)
        val b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val size = b.getInt(8).toLong() and 0xffffffffL
        val filesAt = b.getInt(16).toLong() and 0xffffffffL
        val valid = b.getInt(4) == 0 && b.getInt(12) == 0 && b.getInt(20) == 0 && header[24].toInt() == 3 && header[25].toInt() == 1 &&
            size >= HEADER_BYTES && offset + size <= length && filesAt in HEADER_BYTES until size
        return if (valid) Location(offset, size) else null
    }

    /** Writes the cabinet at [location] of [source] to [target]. */
    fun slice(source: File, location: Location, target: File) {
        RandomAccessFile(source, "r").use { raf ->
            raf.seek(location.offset)
            target.outputStream().use { out ->
                val buffer = ByteArray(64 * 1024)
                var left = location.size
                while (left > 0) {
                    val read = raf.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                    if (read <= 0) break
                    out.write(buffer, 0, read)
                    left -= read
                }
            }
        }
    }

    /**
     * Collapses aliased entries of [cabinet]'s file table: a name listed again (in any case) keeps
     * only its first entry, so each member unpacks to one file. The header's counts and the
     * folders' data offsets follow the shorter table. Returns whether the file changed.
     */
    fun normalizeFileTable(cabinet: File): Boolean {
        val bytes = cabinet.readBytes()
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val filesAt = b.getInt(16)
        val folderCount = b.getShort(26).toInt() and 0xffff
        val fileCount = b.getShort(28).toInt() and 0xffff
        val flags = b.getShort(30).toInt()
        var at = HEADER_BYTES
        var folderReserve = 0
        if (flags and FLAG_RESERVE_PRESENT != 0) {
            folderReserve = bytes[at + 2].toInt() and 0xff
            at += 4 + (b.getShort(at).toInt() and 0xffff)
        }
        repeat((if (flags and FLAG_PREV_CABINET != 0) 2 else 0) + (if (flags and FLAG_NEXT_CABINET != 0) 2 else 0)) {
            while (bytes[at].toInt() != 0) at++
            at++
        }
        val foldersAt = at
        val kept = mutableListOf<IntRange>()
        val names = mutableSetOf<String>()
        var entry = filesAt
        repeat(fileCount) {
            var end = entry + 16
            while (bytes[end].toInt() != 0) end++
            if (names.add(String(bytes, entry + 16, end - entry - 16, Charsets.ISO_8859_1).lowercase())) kept += entry..end
            entry = end + 1
        }
        if (kept.size == fileCount) return false
        val removed = (entry - filesAt) - kept.sumOf { it.last - it.first + 1 }
        val out = ByteBuffer.wrap(bytes.copyOfRange(0, filesAt) + kept.map { bytes.copyOfRange(it.first, it.last + 1) }.fold(ByteArray(0), ByteArray::plus) +
            bytes.copyOfRange(entry, bytes.size)).order(ByteOrder.LITTLE_ENDIAN)
        out.putInt(8, out.getInt(8) - removed)
        out.putShort(28, kept.size.toShort())
        for (i in 0 until folderCount) {
            val folder = foldersAt + i * (8 + folderReserve)
            val dataAt = out.getInt(folder)
            if (dataAt > filesAt) out.putInt(folder, dataAt - removed)
        }
        cabinet.writeBytes(out.array())
        return true
    }
}
