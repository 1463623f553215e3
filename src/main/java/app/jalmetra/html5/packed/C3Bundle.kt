package app.jalmetra.html5.packed

import app.jalmetra.html5.fingerprint.DirectoryRef
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * A read-only, seekable view over a c3ab v1 bundle file: a flat virtual filesystem of an HTML5
 * game's files. [open] reads one entry at a time straight off the channel with positional reads,
 * so neither the whole bundle nor a whole entry is ever materialized on the heap.
 */
class C3Bundle private constructor(
    private val channel: FileChannel,
    private val entries: Map<String, Entry>,
) : PackedArchive, DirectoryRef {
    /**
     * The root path plus every parent directory path derived from the `/`-separated path
     * components of each entry. A c3ab v1 bundle's directory table is a flat file list with no
     * explicit directory entries, so this lets [exists] report directories and [listFiles]
     * reflect real nesting.
     */
    private val dirs: Set<String> =
        buildSet {
            add(DEFAULT_PATH)
            for (name in entries.keys) {
                var slash = name.lastIndexOf('/')
                while (slash > 0) {
                    add(name.substring(0, slash))
                    slash = name.lastIndexOf('/', slash - 1)
                }
            }
        }

    private class Entry(
        val offset: Long,
        val size: Long,
    )

    override fun exists(relPath: String): Boolean {
        val norm = relPath.trim('/')
        return norm in entries || norm in dirs
    }

    override fun listFiles(relPath: String): List<String> {
        val path = relPath.trim('/').let { if (it == ".") "" else it }
        val prefix = if (path.isEmpty()) "" else "$path/"
        return (entries.keys.asSequence() + dirs.asSequence())
            .filter { it.length > prefix.length && it.startsWith(prefix) }
            .map { it.substring(prefix.length).substringBefore('/') }
            .distinct()
            .toList()
    }

    override fun readText(relPath: String): String? =
        runCatching {
            open(relPath.trim('/'))?.use { InputStreamReader(it, Charsets.UTF_8).readText() }
        }.getOrNull()

    override fun size(name: String): Long? = entries[name]?.size

    override fun open(name: String): InputStream? {
        val e = entries[name] ?: return null
        return EntryStream(e.offset, e.offset + e.size)
    }

    override fun names(): Sequence<String> = entries.keys.asSequence()

    @Throws(IOException::class)
    override fun close() {
        channel.close()
    }

    /** An `InputStream` over a fixed `[pos, end)` byte range of [channel], using positional reads. */
    private inner class EntryStream(
        private var pos: Long,
        private val end: Long,
    ) : InputStream() {
        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) == -1) -1 else one[0].toInt() and 0xFF
        }

        override fun read(
            b: ByteArray,
            off: Int,
            len: Int,
        ): Int {
            if (len == 0) return 0
            if (pos >= end) return -1
            val n = minOf(len.toLong(), end - pos).toInt()
            val read = channel.read(ByteBuffer.wrap(b, off, n), pos)
            if (read <= 0) return -1
            pos += read
            return read
        }

        override fun skip(n: Long): Long {
            val k = n.coerceIn(0, end - pos)
            pos += k
            return k
        }

        override fun available(): Int = (end - pos).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
    }

    companion object {
        /** The bundle's root directory path. */
        const val DEFAULT_PATH = ""

        private val MAGIC = "c3ab".toByteArray(Charsets.US_ASCII) // file magic

        private val FDIR = "fdir".toByteArray(Charsets.US_ASCII)

        private val BLOB = "blob".toByteArray(Charsets.US_ASCII)

        private const val FDIR_AT = 16L

        private const val DIR_AT = 28L // fdir-payload start: first byte after the file head and fdir chunk head

        private const val ENTRY_FIXED_BYTES = 37

        /** Hard cap on the directory payload. */
        private const val MAX_DIR_BYTES = 64L * 1024 * 1024

        /** True iff [file] is a regular file that starts with the c3ab file magic. */
        fun isBundle(file: File): Boolean =
            file.isFile && runCatching {
                FileInputStream(file).use { input ->
                    val head = ByteArray(MAGIC.size)
                    input.read(head) == head.size && head.contentEquals(MAGIC)
                }
            }.getOrDefault(false)

        @Throws(IOException::class)
        fun open(file: File): C3Bundle {
            val channel = RandomAccessFile(file, "r").channel
            return runCatching { parse(channel) }.getOrElse {
                // Runs only when `parse()` threw: `channel` is still open and would otherwise
                // leak. On success, the caller owns the returned bundle and must close it.
                channel.close()
                throw it
            }
        }

        private fun parse(channel: FileChannel): C3Bundle {
            val fileLen = channel.size()
            val head = channel.readAt(0, (DIR_AT).toInt()) // file head up to the start of the fdir payload
            if (!head.startsWith(MAGIC, at = 0)) throw IOException("not a c3ab bundle")
            if (!head.startsWith(FDIR, at = FDIR_AT.toInt())) throw IOException("c3ab: missing fdir chunk")
            val dirSize = head.getLong(20)
            if (dirSize < 4 || dirSize > MAX_DIR_BYTES || DIR_AT + dirSize + 12 > fileLen) {
                throw IOException("$dirSize")
            }
            val dir = channel.readAt(DIR_AT, dirSize.toInt())
            val blobHeader = channel.readAt(DIR_AT + dirSize, 12) // "blob" + u64 content_len
            if (!blobHeader.startsWith(BLOB, at = 0)) throw IOException("c3ab: missing blob chunk")
            val blobLen = blobHeader.getLong(4)
            val blobStart = DIR_AT + dirSize + 12

            // Reject a blob that runs past the end of the file before reading any entry.
            if (blobLen < 0 || blobStart + blobLen > fileLen) throw IOException("c3ab: blob overruns file")
            val count = dir.getInt(0)
            val entries = HashMap<String, Entry>()
            var p = 4
            repeat(count) {
                if (p + ENTRY_FIXED_BYTES > dir.size) throw IOException("c3ab: truncated dir")
                val offset = dir.getLong(p + 8)
                val stored = dir.getLong(p + 16)
                val size = dir.getLong(p + 24)
                val flags = dir[p + 32].toInt()
                val nameLen = dir.getInt(p + 33)
                p += ENTRY_FIXED_BYTES
                if (nameLen < 0 || p + nameLen > dir.size) throw IOException("c3ab: bad name length")
                val name = String(dir, p, nameLen, Charsets.UTF_8)
                p += nameLen
                if (flags != 0 || stored != size) throw IOException("c3ab: unsupported entry encoding for $name")
                if (offset < 0 || size < 0 || offset + size > blobLen) throw IOException("c3ab: entry overruns blob: $name")
                if (name.isEmpty() || name.startsWith("/") || name.split('/').any { it == ".." }) {
                    throw IOException("c3ab: unsafe entry name: $name")
                }
                entries[name] = Entry(offset = blobStart + offset, size = size)
            }
            return C3Bundle(channel, entries)
        }

        /** Reads exactly [len] bytes starting at [pos], retrying across short positional reads. */
        private fun FileChannel.readAt(
            pos: Long,
            len: Int,
        ): ByteArray {
            val buf = ByteBuffer.allocate(len)
            var at = pos
            while (buf.hasRemaining()) {
                val n = read(buf, at)
                if (n <= 0) throw IOException("c3ab: unexpected EOF at $at")
                at += n
            }
            return buf.array()
        }

        private fun ByteArray.startsWith(
            prefix: ByteArray,
            at: Int,
        ): Boolean =
            size >= at + prefix.size &&
                prefix.indices.all { this[at + it] == prefix[it] }

        private fun ByteArray.getLong(at: Int): Long = ByteBuffer.wrap(this, at, 8).long

        private fun ByteArray.getInt(at: Int): Int = ByteBuffer.wrap(this, at, 4).int
    }
}
