/*
 * Reads a Windows PE image, from a file or from a byte array, and reports its machine type,
 * whether its load configuration holds a non-zero CHPE metadata pointer, its fixed file version
 * and its version-resource strings. Both read overloads wrap the input in a bounds-checked Source
 * and pass it to parse. parse checks the MZ and PE signatures and reads the optional header and
 * section table once, then hands them to isHybrid and versionResource. versionResource walks the
 * resource tree to the first RT_VERSION data entry, mapping RVAs through rvaToOffset, and
 * parseVersionInfo splits that blob into blocks with block and children.
 */
package app.jalmetra.utils

import java.io.File
import java.io.RandomAccessFile

/**
 * Minimal PE/COFF reader for the machine type, ARM64X/CHPE hybrid flag and version resource.
 */
object PeVersionReader {
    /**
     * Values of the COFF Machine field, which parse reads at offset 4 of the PE header.
     */
    const val MACHINE_I386 = 0x14c
    const val MACHINE_AMD64 = 0x8664

    /**
     * Offset of the 8-byte CHPE metadata pointer inside a 64-bit load configuration directory, so
     * that directory's size field must be at least 208.
     */
    private const val CHPE_METADATA_OFFSET_64 = 200
    private const val FIXED_FILE_INFO_BYTES = 52
    private const val FIXED_FILE_INFO_SIGNATURE = 0xfeef04bdL
    private const val LOAD_CONFIG_DIRECTORY = 10
    /**
     * Cap on named plus ID entries in one resource directory, so a corrupt count cannot request a
     * huge read.
     */
    private const val MAX_DIRECTORY_ENTRIES = 4096
    private const val MAX_SECTIONS = 96
    private const val MAX_VERSION_BYTES = 65536
    private const val RT_VERSION = 16
    /**
     * When this bit is set in an entry's second field, the low 31 bits give a subdirectory offset
     * from the resource root; otherwise they give the offset of a data entry.
     */
    private const val SUBDIRECTORY_FLAG = 0x80000000L

    data class Info(
        val machine: Int,
        val fileVersion: Long?,
        val strings: Map<String, String>,
        val hybrid: Boolean = false,
    ) {
        /**
         * Top 16 bits of the packed version; for example, 0x0001000200030004 gives 1.
         */
        val majorVersion: Int?
            get() = fileVersion?.ushr(48)?.toInt()
        val originalFilename: String?
            get() = strings["OriginalFilename"] ?: strings["InternalName"]
    }

    /**
     * Any Throwable thrown while opening or parsing the file turns into null.
     */
    fun read(file: File): Info? = try {
        RandomAccessFile(file, "r").use { raf ->
            parse(object : Source {
                override val size = raf.length()
                override fun bytes(offset: Long, length: Int): ByteArray? {
                    // The range check runs before seeking, so readFully is only asked for bytes
                    // that lie inside the file.
                    if (offset < 0 || length < 0 || offset + length > size) return null
                    return ByteArray(length).also {
                        raf.seek(offset)
                        raf.readFully(it)
                    }
                }
            })
        }
    } catch (_: Throwable) {
        null
    }

    fun read(image: ByteArray): Info? = try {
        parse(object : Source {
            override val size = image.size.toLong()
            override fun bytes(offset: Long, length: Int): ByteArray? {
                if (offset < 0 || length < 0 || offset + length > size) return null
                // offset + length has already been checked against an Int-sized array, so toInt
                // cannot truncate here.
                val start = offset.toInt()
                return image.copyOfRange(start, start + length)
            }
        })
    } catch (_: Throwable) {
        null
    }

    private fun parse(source: Source): Info? {
        // The 64-byte DOS header holds the offset of the PE header at 0x3c.
        val dos = source.bytes(0, 64) ?: return null
        if (dos[0].toInt() != 'M'.code || dos[1].toInt() != 'Z'.code) return null

        val nt = u32(dos, 0x3c)
        val header = source.bytes(nt, 24) ?: return null
        // 0x4550 is the PE signature read as a little-endian dword.
        if (u32(header, 0) != 0x4550L) return null

        val machine = u16(header, 4)
        val sectionCount = u16(header, 6)
        val optionalSize = u16(header, 20)
        // Past this point, each failure still returns an Info that carries the machine value.
        if (sectionCount > 96) return Info(machine, null, emptyMap())
        val optional = source.bytes(nt + 24, optionalSize) ?: return Info(machine, null, emptyMap())
        // Each section header is 40 bytes.
        val sections = source.bytes(nt + 24 + optionalSize, sectionCount * 40)
            ?: return Info(machine, null, emptyMap())

        // Best-effort: hybrid detection must never prevent us from parsing actual
        // resource version metadata from the file.
        val hybrid = runCatching { isHybrid(source, optional, sections, sectionCount) }.getOrDefault(false)

        // An exception inside versionResource, for example from indexing a short array, is treated
        // the same as a missing resource.
        val resource = runCatching {
            versionResource(source, optional, sections, sectionCount)
        }.getOrNull() ?: return Info(machine, null, emptyMap(), hybrid)

        // parseVersionInfo leaves hybrid at its default of false, so copy sets the value found
        // above.
        return parseVersionInfo(machine, resource).copy(hybrid = hybrid)
    }

    private fun isHybrid(source: Source, optional: ByteArray, sections: ByteArray, sectionCount: Int): Boolean {
        // Only PE32+ images (magic 0x20b) are checked for the CHPE pointer.
        if (optional.size < 2 || u16(optional, 0) != 0x20b) return false
        // PE32+ data directories start at 112; each entry is 8 bytes
        val loadConfigDataDirectory = 112 + LOAD_CONFIG_DIRECTORY * 8
        if (optional.size < loadConfigDataDirectory + 8) return false
        // NumberOfRvaAndSizes must exceed 10 for directory index 10 to exist.
        if (u32(optional, 108) <= LOAD_CONFIG_DIRECTORY) return false
        val loadConfigRva = u32(optional, loadConfigDataDirectory)
        if (loadConfigRva == 0L) return false
        val loadConfigOffset = rvaToOffset(loadConfigRva, sections, sectionCount) ?: return false
        val loadConfigSize = source.bytes(loadConfigOffset, 4) ?: return false
        if (u32(loadConfigSize, 0) < CHPE_METADATA_OFFSET_64 + 8L) return false
        val pointer = source.bytes(loadConfigOffset + CHPE_METADATA_OFFSET_64, 8) ?: return false
        // The image counts as hybrid when either half of the 64-bit pointer is non-zero.
        return u32(pointer, 0) != 0L || u32(pointer, 4) != 0L
    }

    private fun versionResource(
        source: Source,
        optional: ByteArray,
        sections: ByteArray,
        sectionCount: Int,
    ): ByteArray? {
        if (optional.size < 2) return null
        // Offsets of NumberOfRvaAndSizes and of the first data directory
        val (countOffset, directoriesOffset) = when (u16(optional, 0)) {
            0x10b -> 92 to 96
            0x20b -> 108 to 112
            else -> return null
        }
        // The extra 24 bytes cover directories 0 to 2, since the resource directory is index 2 at
        // offset 16.
        if (optional.size < directoriesOffset + 24) return null
        val directoryCount = u32(optional, countOffset)
        if (directoryCount < 3) return null
        val resourceRva = u32(optional, directoriesOffset + 16)
        if (resourceRva == 0L) return null
        val root = rvaToOffset(resourceRva, sections, sectionCount) ?: return null
        // Named entries have the high bit set in their first field, so only an ID entry can match
        // 16.
        val versionEntry = directoryEntries(source, root)
            ?.firstOrNull { it.first == RT_VERSION.toLong() } ?: return null
        val versionDirectory = subdirectory(source, root, versionEntry.second) ?: return null
        // Second level, the resource ID: this takes the first entry that points to a further
        // subdirectory.
        val firstDirectory = versionDirectory.firstOrNull { it.second and SUBDIRECTORY_FLAG != 0L }
            ?: return null
        // Third level, the language: this takes the first entry that points directly to a data
        // entry.
        val firstId = subdirectory(source, root, firstDirectory.second)?.firstOrNull {
            it.second and SUBDIRECTORY_FLAG == 0L
        } ?: return null
        // With the flag clear, the offset is relative to the root; the data entry starts with the
        // RVA at 0 and the size at 4.
        val dataEntry = source.bytes(root + firstId.second, 16) ?: return null
        val dataRva = u32(dataEntry, 0)
        // The claimed size is clamped to 65536, and a range that runs past the source still makes
        // bytes return null.
        val dataSize = minOf(u32(dataEntry, 4), MAX_VERSION_BYTES.toLong()).toInt()
        val offset = rvaToOffset(dataRva, sections, sectionCount) ?: return null
        return source.bytes(offset, dataSize)
    }

    private fun subdirectory(source: Source, root: Long, value: Long): List<Pair<Long, Long>>? {
        if (value and SUBDIRECTORY_FLAG == 0L) return null
        return directoryEntries(source, root + (value and SUBDIRECTORY_FLAG.inv()))
    }

    private fun directoryEntries(source: Source, offset: Long): List<Pair<Long, Long>>? {
        val header = source.bytes(offset, 16) ?: return null
        // The named count sits at 12 and the ID count at 14, and 8-byte entries follow the 16-byte
        // header.
        val count = u16(header, 12) + u16(header, 14)
        if (count > MAX_DIRECTORY_ENTRIES) return null
        val entries = source.bytes(offset + 16, count * 8) ?: return null
        return (0 until count).map { index -> u32(entries, index * 8) to u32(entries, index * 8 + 4) }
    }

    /**
     * Only the first section whose span holds the RVA is used. For example, with VirtualAddress
     * 0x2000, raw size 0x200, virtual size 0x400 and raw pointer 0x600, RVA 0x2100 maps to 0x700,
     * while RVA 0x2300 has no file bytes and gives null.
     */
    private fun rvaToOffset(rva: Long, sections: ByteArray, sectionCount: Int): Long? {
        for (index in 0 until sectionCount) {
            val base = index * 40
            val virtualSize = u32(sections, base + 8)
            val virtualAddress = u32(sections, base + 12)
            val rawSize = u32(sections, base + 16)
            val rawPointer = u32(sections, base + 20)
            val size = maxOf(virtualSize, rawSize)
            if (rva >= virtualAddress && rva < virtualAddress + size) {
                val delta = rva - virtualAddress
                return if (delta < rawSize) rawPointer + delta else null
            }
        }
        return null
    }

    /**
     * Each block has this layout: length, value length, type, a NUL-terminated UTF-16 key, padding
     * to 4 bytes, the value, padding, then the child blocks.
     */
    private fun block(data: ByteArray, offset: Int, limit: Int): Block? {
        if (offset + 6 > limit) return null
        val length = u16(data, offset)
        // Because every valid block spans at least 6 bytes, children always moves forward.
        if (length < 6) return null
        // Clamping the end to limit keeps a child block inside its parent.
        val blockEnd = minOf(offset + length, limit)
        val valueLength = u16(data, offset + 2)
        val type = u16(data, offset + 4)
        var cursor = offset + 6
        val key = StringBuilder()
        while (cursor + 1 < blockEnd) {
            val char = u16(data, cursor)
            cursor += 2
            if (char == 0) break
            key.append(char.toChar())
        }
        val valueOffset = align4(cursor)
        // For type 1 (text), valueLength counts UTF-16 characters, so the byte count is double
        // that.
        val bytes = if (type == 1) valueLength * 2 else valueLength
        val childrenOffset = minOf(align4(valueOffset + bytes), blockEnd)
        return Block(key.toString(), type, valueOffset, bytes, childrenOffset, blockEnd)
    }

    /**
     * Collects sibling blocks that each start at the 4-aligned end of the one before, and keeps
     * the blocks already found when it hits an invalid one.
     */
    private fun children(data: ByteArray, parent: Block): List<Block> {
        val result = ArrayList<Block>()
        var cursor = parent.childrenOffset
        while (cursor < parent.end) {
            val child = block(data, cursor, parent.end) ?: break
            result.add(child)
            cursor = align4(child.end)
        }
        return result
    }

    private fun parseVersionInfo(machine: Int, data: ByteArray): Info {
        val root = block(data, 0, data.size) ?: return Info(machine, null, emptyMap())
        if (root.key != "VS_VERSION_INFO") return Info(machine, null, emptyMap())
        // VS_FIXEDFILEINFO is 52 bytes, with the signature at 0 and the most and least significant
        // file version dwords at 8 and 12.
        val fixed = root.valueOffset + 52
        val fileVersion = if (root.valueLength >= 52 && fixed <= data.size &&
            u32(data, root.valueOffset) == 0xfeef04bdL
        ) {
            (u32(data, root.valueOffset + 8) shl 32) or u32(data, root.valueOffset + 12)
        } else null

        val strings = LinkedHashMap<String, String>()
        // Only StringFileInfo children are read, so any other child blocks are skipped.
        val stringFileInfo = children(data, root).filter { it.key == "StringFileInfo" }
        for (fileInfo in stringFileInfo) {
            val tables = children(data, fileInfo)
            for (table in tables) {
                for (entry in children(data, table)) {
                    // putIfAbsent makes the first string table win when a key appears more than
                    // once.
                    strings.putIfAbsent(entry.key, utf16z(data, entry.valueOffset, entry.end))
                }
            }
        }
        return Info(machine, fileVersion, strings)
    }

    /**
     * Decodes UTF-16LE up to a NUL or the limit, then trims surrounding whitespace.
     */
    private fun utf16z(data: ByteArray, offset: Int, limit: Int): String {
        val sb = StringBuilder()
        var cursor = offset
        while (cursor + 1 < limit) {
            val char = u16(data, cursor)
            if (char == 0) break
            sb.append(char.toChar())
            cursor += 2
        }
        return sb.toString().trim()
    }

    /**
     * Rounds up to a multiple of 4: 13 becomes 16 and 16 stays 16.
     */
    private fun align4(value: Int): Int = (value + 3) and 3.inv()

    private fun u16(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xff) or ((bytes[offset + 1].toInt() and 0xff) shl 8)

    /**
     * Returns a Long so that values of 0x80000000 and above stay non-negative.
     */
    private fun u32(bytes: ByteArray, offset: Int): Long =
        (bytes[offset].toLong() and 0xff) or
            ((bytes[offset + 1].toLong() and 0xff) shl 8) or
            ((bytes[offset + 2].toLong() and 0xff) shl 16) or
            ((bytes[offset + 3].toLong() and 0xff) shl 24)

    /**
     * All offsets are absolute within the version blob, and valueLength is in bytes.
     */
    private class Block(
        val key: String,
        val type: Int,
        val valueOffset: Int,
        val valueLength: Int,
        val childrenOffset: Int,
        val end: Int,
    )

    private interface Source {
        val size: Long
        // Returns null unless the whole requested range lies within size.
        fun bytes(offset: Long, length: Int): ByteArray?
    }
}
