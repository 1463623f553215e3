package app.jalmetra.service.epic.manifest

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.InflaterInputStream

/** A chunk of an Epic build: its GUID, the hash and group that name its file on the CDN, and its SHA-1 and size once unpacked. */
class ChunkInfo(val guid: String, val hash: Long, val sha1: ByteArray, val group: Int, val windowSize: Int) {
    /** The chunk's file under the build's chunk folder. */
    val path: String get() = "%02d/%016X_%s.chunk".format(Locale.ROOT, group, hash, guid)
}

/** [size] bytes from [offset] in the chunk [guid]. */
class ChunkPart(val guid: String, val offset: Int, val size: Int)

/** A file of the build: its path, SHA-1, and the chunk parts it is put together from, in order. */
class FileManifest(val filename: String, val sha1: ByteArray, val parts: List<ChunkPart>)

/**
 * An Epic build manifest in its binary form: a header (magic, sizes, the SHA-1 of the data, how it
 * is stored, the manifest version), then, zlib-compressed, its meta (app, build version, launch
 * executable, prerequisites), chunk list and file list, each led by its own size.
 */
class EpicManifest(
    val appName: String,
    val buildVersion: String,
    val launchExe: String,
    val prereqIds: List<String>,
    val prereqName: String,
    val prereqPath: String,
    val chunks: Map<String, ChunkInfo>,
    val files: List<FileManifest>,
    private val version: Int,
) {
    /** The CDN folder of the build's chunks, by manifest version. */
    val chunkDir: String get() = when {
        version >= 15 -> "ChunksV4"
        version >= 6 -> "ChunksV3"
        version >= 3 -> "ChunksV2"
        else -> "Chunks"
    }

    companion object {
        private const val MANIFEST_MAGIC = 0x44BEC00C
        private const val CHUNK_MAGIC = 0xB1FE3AA2.toInt()

        fun parse(bytes: ByteArray): EpicManifest {
            val head = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            if (head.int != MANIFEST_MAGIC) throw IOException("Not an Epic manifest")
            val headerSize = head.int
            head.int // size unpacked
            head.int // size stored
            val sha1 = ByteArray(20).also { head.get(it) }
            val storedAs = head.get().toInt()
            val version = if (headerSize > 37) head.int else 0
            val data = unpack(bytes.copyOfRange(headerSize, bytes.size), storedAs)
            if (!sha1(data).contentEquals(sha1)) throw IOException("Manifest data does not match its hash")
            val b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)

            val metaEnd = b.position() + b.int
            b.get(); b.int; b.get(); b.int // data version, feature level, is file data, app id
            val appName = b.fstring()
            val buildVersion = b.fstring()
            val launchExe = b.fstring()
            b.fstring() // launch command
            val prereqIds = List(b.int) { b.fstring() }
            val prereqName = b.fstring()
            val prereqPath = b.fstring()
            b.position(metaEnd)

            val chunkListEnd = b.position() + b.int
            b.get()
            val count = b.int
            val guids = List(count) { b.guid() }
            val hashes = List(count) { b.long }
            val shas = List(count) { ByteArray(20).also { b.get(it) } }
            val groups = List(count) { b.get().toInt() and 0xff }
            val windows = List(count) { b.int }
            val chunks = guids.indices.associate { guids[it] to ChunkInfo(guids[it], hashes[it], shas[it], groups[it], windows[it]) }
            b.position(chunkListEnd)

            b.int // file list size
            b.get()
            val fileCount = b.int
            val names = List(fileCount) { b.fstring() }
            repeat(fileCount) { b.fstring() } // symlink targets
            val fileShas = List(fileCount) { ByteArray(20).also { b.get(it) } }
            repeat(fileCount) { b.get() } // flags
            repeat(fileCount) { repeat(b.int) { b.fstring() } } // install tags
            val parts = List(fileCount) {
                List(b.int) {
                    val end = b.position() + b.int
                    ChunkPart(b.guid(), b.int, b.int).also { b.position(end) }
                }
            }
            val files = names.indices.map { FileManifest(names[it], fileShas[it], parts[it]) }
            return EpicManifest(appName, buildVersion, launchExe, prereqIds, prereqName, prereqPath, chunks, files, version)
        }

        /** The data of a chunk file, refused when it isn't [chunk]'s (its SHA-1 differs). */
        fun readChunk(bytes: ByteArray, chunk: ChunkInfo): ByteArray {
            val head = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            if (head.int != CHUNK_MAGIC) throw IOException("Not an Epic chunk")
            head.int // header version
            val headerSize = head.int
            val storedSize = head.int
            head.position(head.position() + 16 + 8) // guid, hash
            val storedAs = head.get().toInt()
            val data = unpack(bytes.copyOfRange(headerSize, headerSize + storedSize), storedAs)
            if (!sha1(data).contentEquals(chunk.sha1)) throw IOException("Chunk ${chunk.guid} does not match its hash")
            return data
        }

        private fun unpack(stored: ByteArray, storedAs: Int) =
            if (storedAs and 1 != 0) InflaterInputStream(stored.inputStream()).use { it.readBytes() } else stored

        fun sha1(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-1").digest(bytes)

        private fun ByteBuffer.guid() = (0 until 4).joinToString("") { "%08X".format(int) }

        /** A length-led string: ASCII with its terminating zero, or UTF-16 when the length is negative. */
        private fun ByteBuffer.fstring(): String {
            val length = int
            return when {
                length > 0 -> ByteArray(length).also { get(it) }.decodeToString(endIndex = length - 1)
                length < 0 -> ByteArray(-length * 2).also { get(it) }.toString(Charsets.UTF_16LE).dropLast(1)
                else -> ""
            }
        }
    }
}
