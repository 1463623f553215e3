package app.jalmetra.shadercache

import java.io.File
import java.io.RandomAccessFile

/**
 * `uploaded.foz`: the shader entries this device already uploaded, kept so that they are replayed
 * even before the server's pools include them, and not uploaded twice.
 */
internal object UploadedEntries {
    /** Appends the entries of [database] that [uploaded] lacks, while the file stays within [maxBytes]. */
    fun add(uploaded: File, database: File, maxBytes: Long) {
        val have = FozArchive.names(uploaded)
        if (!uploaded.isFile || uploaded.length() < FozArchive.HEADER_BYTES) uploaded.writeBytes(FozArchive.HEADER)
        var size = uploaded.length()
        RandomAccessFile(database, "r").use { src ->
            FozArchive.forEachEntry(database) { name, offset, entrySize ->
                if (name in have || size + entrySize > maxBytes) return@forEachEntry
                uploaded.appendBytes(read(src, offset, entrySize))
                size += entrySize
            }
        }
    }

    /** Drops from [uploaded] the entries any of [pools] now holds. */
    fun prune(uploaded: File, pools: List<File>) {
        if (!uploaded.isFile) return
        val pooled = pools.flatMapTo(HashSet()) { FozArchive.names(it) }
        val tmp = File(uploaded.path + ".tmp")
        var kept = 0
        RandomAccessFile(uploaded, "r").use { src ->
            tmp.outputStream().use { out ->
                out.write(FozArchive.HEADER)
                FozArchive.forEachEntry(uploaded) { name, offset, entrySize ->
                    if (name in pooled) return@forEachEntry
                    out.write(read(src, offset, entrySize))
                    kept++
                }
            }
        }
        if (kept == 0) {
            tmp.delete()
            uploaded.delete()
        } else if (!tmp.renameTo(uploaded)) {
            tmp.delete()
        }
    }

    private fun read(src: RandomAccessFile, offset: Long, size: Long): ByteArray =
        ByteArray(size.toInt()).also { src.seek(offset); src.readFully(it) }
}
