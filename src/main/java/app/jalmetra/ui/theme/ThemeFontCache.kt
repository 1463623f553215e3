package app.jalmetra.ui.theme

import androidx.compose.ui.text.font.FontFamily
import java.io.File

/**
 * One-entry cache for the theme font's [FontFamily].
 */
private object ThemeFontCache {
    /**
     * Single entry: each put replaces the previous key and family.
     */
    private var key: String? = null
    private var family: FontFamily? = null

    @Synchronized
    fun get(key: String): FontFamily? =
        if (this.key == key) family else null

    /**
     * Returns the cached family when the cached key belongs to the file at
     * [path], whatever the modification time and length recorded in it.
     */
    @Synchronized
    fun peek(path: String): FontFamily? {
        val k = key
        // The trailing colon keeps "/a/font" from matching a key for "/a/font2".
        return if (k != null && k.startsWith("$path:")) family else null
    }

    @Synchronized
    fun put(key: String, family: FontFamily?) {
        this.key = key
        this.family = family
    }

    /** (absolutePath, mtime, length): a replaced file re-reads, an unchanged one never. */
    fun cacheKey(file: File): String =
        "${file.absolutePath}:${file.lastModified()}:${file.length()}"
}
