package app.jalmetra.theme

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest

/**
 * Converts a theme's font file to a platform-loadable font, decoding WOFF/WOFF2 into a cached
 * TrueType/OpenType file.
 */
object ThemeFonts {
    /**
     * @param path absolute path of the theme font file
     * @param cacheDir where decoded files are cached (keyed by src path+size+mtime); null
     *        skips WOFF/WOFF2 decoding (returns null for those)
     * @return a platform-loadable font path, or null if it can't be used
     */
    fun loadable(path: String, cacheDir: File?): String? {
        val src = File(path)
        return when (signature(src)) {
            WOFF -> if (cacheDir != null) decoded(src, cacheDir, woff2 = false) else null
            WOFF2 -> if (cacheDir != null) decoded(src, cacheDir, woff2 = true) else null
            // Not WOFF/WOFF2: use it as-is only if its extension marks it as TrueType/OpenType.
            else -> path.takeIf { it.substringAfterLast('.').lowercase() in SFNT_EXT }
        }
    }
    private const val WOFF = "wOFF"
    private const val WOFF2 = "wOF2"
    private val SFNT_EXT = setOf("ttf", "otf")

    private fun signature(f: File): String? = try {
        FileInputStream(f).use { input ->
            val b = ByteArray(4)
            // ISO-8859-1 maps each byte to one char, so the tag compares byte for byte; a file
            // under 4 bytes gives null.
            if (input.read(b) == 4) String(b, Charsets.ISO_8859_1) else null
        }
    } catch (e: IOException) {
        null
    }

    // Decodes src into cacheDir (files over 32 MiB are skipped), reusing an existing cached result.
    private fun decoded(src: File, cacheDir: File, woff2: Boolean): String? {
        // 32 MiB is 33,554,432 bytes.
        if (!src.isFile || src.length() > 32L * 1024 * 1024) return null
        // Size and mtime in the key make an edited source map to a new cache entry.
        val key = sha1("${src.absolutePath}:${src.length()}:${src.lastModified()}")
        // The cached file may end in either extension, since the CFF check picks it, so any
        // existing one counts as a hit.
        SFNT_EXT.map { File(cacheDir, "$key.$it") }.firstOrNull { it.isFile }?.let { return it.absolutePath }

        try {
            val sfnt = (if (woff2) Woff2Decoder.decode(src.readBytes()) else WoffDecoder.decode(src.readBytes()))
                ?: return null
            cacheDir.mkdirs()
            val dest = File(cacheDir, "$key.${if (WoffDecoder.isCff(sfnt)) "otf" else "ttf"}")
            // Writing to a temp name and then renaming keeps a partly written file from ever
            // matching the cache lookup above.
            val tmp = File(cacheDir, "$key$TMP_SUFFIX")
            tmp.writeBytes(sfnt)
            if (tmp.renameTo(dest)) return dest.absolutePath
            tmp.delete()
        } catch (e: IOException) { // unreadable source or failed cache write
        }
        return null
    }

    /**
     * Deletes the files in [cacheDir] whose absolute paths are not in [keep].
     */
    fun prune(cacheDir: File, keep: Set<String>) {
        cacheDir.listFiles()?.forEach { if (it.isFile && it.absolutePath !in keep) it.delete() }
    }

    private fun sha1(s: String) = MessageDigest.getInstance("SHA-1")
        .digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private const val TMP_SUFFIX = ".tmp"
}
