package app.jalmetra.theme

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.zip.ZipFile

/**
 * Safe-extraction helpers for theme zip bundles.
 */
object ThemeZip {

    // Default limits for extract.
    const val MAX_ENTRIES = 2_000
    const val MAX_TOTAL_BYTES = 200L * 1024 * 1024

    /** Top-level noise that can appear when a zip is created by another archiver. */
    private val IGNORED_TOP = setOf("__MACOSX", ".DS_Store")

    /** Normalized relative path, or null if the entry is empty, absolute or escapes the root. */
    fun safeEntryPath(name: String): String? {
        val n = name.replace('\\', '/')
        if (n.startsWith("/") || n.contains('\u0000')) return null
        if (Regex("^[A-Za-z]:").containsMatchIn(n)) return null
        // Empty and "." segments are dropped, so "a//./b" becomes "a/b".
        val parts = n.split('/').filter { it.isNotEmpty() && it != "." }
        if (parts.isEmpty() || parts.any { it == ".." }) return null
        return parts.joinToString("/")
    }

    /**
     * Entries stored as symlinks, found by reading the zip central directory directly.
     */
    fun symlinkEntries(zip: File): Set<String> {
        val out = HashSet<String>()
        RandomAccessFile(zip, "r").use { raf ->
            val len = raf.length()
            if (len < 22) return out
            // The end-of-central-directory record is 22 bytes and may be followed by a comment of
            // up to 0xFFFF bytes, so it must start within this tail. A 100-byte file reads all 100
            // bytes.
            val tailLen = minOf(len, 22L + 0xFFFF).toInt()
            val tail = ByteArray(tailLen)
            raf.seek(len - tailLen)
            raf.readFully(tail)
            var eocd = -1
            // Scanning backwards from the last possible start means a signature inside the
            // trailing comment area is found before earlier ones.
            for (i in tailLen - 22 downTo 0) {
                if (le32(tail, i) == 0x06054b50L) { eocd = i; break }
            }
            if (eocd < 0) return out
            val count = le16(tail, eocd + 10)
            val cdSize = le32(tail, eocd + 12)
            val cdOffset = le32(tail, eocd + 16)
            // Offsets come from the file itself, so a directory lying past the end or too large
            // for an array yields no symlinks instead of a bad read.
            if (cdOffset + cdSize > len || cdSize > Int.MAX_VALUE) return out
            val cd = ByteArray(cdSize.toInt())
            raf.seek(cdOffset)
            raf.readFully(cd)
            var p = 0
            repeat(count) {
                if (p + 46 > cd.size || le32(cd, p) != 0x02014b50L) return out
                val madeBy = le16(cd, p + 4)
                val nameLen = le16(cd, p + 28)
                val extraLen = le16(cd, p + 30)
                val commentLen = le16(cd, p + 32)
                val ext = le32(cd, p + 38)
                if (p + 46 + nameLen > cd.size) return out
                val name = String(cd, p + 46, nameLen, Charsets.UTF_8)
                // made-by system is Unix (3) and the file type bits say symlink (S_IFLNK, 0xA000).
                if ((madeBy shr 8) == 3 && (ext shr 16) and 0xF000L == 0xA000L) out.add(name)
                p += 46 + nameLen + extraLen + commentLen
            }
        }
        return out
    }

    private fun le16(b: ByteArray, i: Int): Int = (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)
    /**
     * Returned as Long so values of 2^31 and above stay positive.
     */
    private fun le32(b: ByteArray, i: Int): Long = le16(b, i).toLong() or (le16(b, i + 2).toLong() shl 16)

    /** Extracts [zip] into [dest]. Throws on unsafe paths, symlinks, or exceeding limits. */
    fun extract(
        zip: File,
        dest: File,
        maxEntries: Int = MAX_ENTRIES,
        maxBytes: Long = MAX_TOTAL_BYTES,
    ) {
        // The java.util.zip entry API does not expose external attributes, so symlinks are
        // detected from raw bytes before extraction.
        val links = symlinkEntries(zip)
        if (links.isNotEmpty()) throw IOException("Zip contains symbolic links")

        val destPath = dest.canonicalPath
        var total = 0L
        ZipFile(zip).use { zf ->
            val entries = zf.entries().toList()
            if (entries.size > maxEntries) throw IOException("Zip has too many files")
            for (e in entries) {
                val rel = safeEntryPath(e.name) ?: throw IOException("Unsafe path in zip: ${e.name}")
                val target = File(dest, rel)
                // The appended separator stops a sibling such as "/x/destOther" from matching
                // "/x/dest".
                if (!target.canonicalPath.startsWith(destPath + File.separator)) {
                    throw IOException("Unsafe path in zip: ${e.name}")
                }
                if (e.isDirectory) {
                    target.mkdirs()
                    continue
                }
                target.parentFile?.mkdirs()
                zf.getInputStream(e).use { input ->
                    target.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            // Counts bytes actually decompressed across all entries, so declared
                            // sizes in headers cannot hide the real output. Files already written
                            // stay on disk when this throws.
                            total += n
                            if (total > maxBytes) {
                                throw IOException("Zip unpacks to more than ${maxBytes / (1024 * 1024)} MB")
                            }
                            out.write(buf, 0, n)
                        }
                    }
                }
            }
        }
    }

    /**
     * The theme root inside an extracted [dir]: [dir] itself if it is a theme folder, one
     * folder down if the archive wrapped a single folder (ignoring top-level OS noise), else null.
     */
    fun findThemeRoot(dir: File): File? {
        if (ThemeLoader.isThemeFolder(dir)) return dir
        val kids = dir.listFiles()?.filterNot {
            it.name in IGNORED_TOP || it.name.startsWith("._")
        } ?: return null
        val dirs = kids.filter { it.isDirectory }
        // Dotfiles may sit beside the wrapper folder, but any other top-level file rules out
        // unwrapping.
        if (dirs.size == 1 && kids.none { it.isFile && !it.name.startsWith(".") }) {
            val candidate = dirs[0]
            return if (ThemeLoader.isThemeFolder(candidate)) candidate else null
        }
        return null
    }
}
