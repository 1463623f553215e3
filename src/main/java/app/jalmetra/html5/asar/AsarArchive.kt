/*
 * Reads files straight out of an Electron app archive through one open RandomAccessFile. The
 * constructor parses the header once into a JSON tree, path lookups walk that tree, and reads seek
 * into the data area that follows it. The handle stays open until close, and reads lock on it so
 * concurrent callers never interleave their seeks.
 */
package app.jalmetra.html5.asar

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * An Electron app archive (`app.asar`): a pickled JSON header (the file tree, each file's size and
 * offset) followed by the files' bytes. Files kept outside it (`unpacked`) are not served from it.
 */
class AsarArchive(file: File) : ElectronArchive {
    private val raf = RandomAccessFile(file, "r")
    private val root: JsonObject
    private val dataStart: Long

    init {
        try {
            val head = ByteArray(16).also { raf.readFully(it) }
            val b = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
            val headerSize = b.getInt(4).toLong() and 0xffffffffL
            val jsonLength = b.getInt(12)
            // Checks that the first pickle field is 4 and that the JSON fits inside the file; the
            // JSON starts right after the 16 bytes just read.
            if (b.getInt(0) != 4 || jsonLength < 0 || 16L + jsonLength > raf.length()) throw IOException("not an asar archive: ${file.name}")
            val json = ByteArray(jsonLength).also { raf.readFully(it) }
            root = Json.parseToJsonElement(String(json, Charsets.UTF_8)).jsonObject
            // File offsets in the header count from the end of the header pickle, so a header size
            // of 100 puts the data at byte 108.
            dataStart = 8 + headerSize
        } catch (e: Exception) {
            // Closes the handle before rethrowing, so a failed open leaves no file open.
            raf.close()
            throw e
        }
    }

    /** The header's node for [relPath] (a file or a directory); null when the archive has none. */
    private fun node(relPath: String): JsonObject? =
        relPath.split('/').filter { it.isNotEmpty() && it != "." }.fold(root as JsonObject?) { dir, name ->
            if (name == "..") null else (dir?.get("files") as? JsonObject)?.get(name) as? JsonObject
        }

    override fun exists(relPath: String): Boolean = node(relPath) != null

    override fun size(relPath: String): Long? = node(relPath)?.takeIf { "files" !in it }?.get("size")?.jsonPrimitive?.long

    override fun read(relPath: String): ByteArray? {
        // Directories (nodes that have files) and files marked unpacked both give null.
        val entry = node(relPath)?.takeIf { "files" !in it && it["unpacked"]?.jsonPrimitive?.content != "true" } ?: return null
        val size = entry["size"]?.jsonPrimitive?.long ?: return null
        // The offset is stored as a JSON string, so it is read as content and then parsed.
        val offset = entry["offset"]?.jsonPrimitive?.content?.toLongOrNull() ?: return null
        return synchronized(raf) {
            raf.seek(dataStart + offset)
            ByteArray(size.toInt()).also { raf.readFully(it) }
        }
    }

    override fun listFiles(relPath: String): List<String> = (node(relPath)?.get("files") as? JsonObject)?.keys?.toList().orEmpty()

    override fun packageJson(): JsonObject? =
        read("package.json")?.let { runCatching { Json.parseToJsonElement(String(it, Charsets.UTF_8)).jsonObject }.getOrNull() }

    override fun close() = raf.close()
}
