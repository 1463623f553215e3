/*
 * Keeps one backdrop bitmap together with its key; each put replaces both, and the synchronized
 * methods always read the two as a matched pair.
 */
package app.jalmetra.ui.theme

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Thread-safe cache for the most recently stored backdrop image.
 */
internal class BackdropImageCache {
    private var key: String? = null
    private var bitmap: ImageBitmap? = null

    /**
     * Matches any stored key that begins with the path plus a colon, so path "bg.png" finds key
     * "bg.png:800".
     */
    @Synchronized
    fun peek(path: String): ImageBitmap? =
        key?.takeIf { it.startsWith("$path:") }?.let { bitmap }

    @Synchronized
    fun get(key: String): ImageBitmap? =
        if (this.key == key) bitmap else null

    @Synchronized
    fun put(key: String, bitmap: ImageBitmap?) {
        this.key = key
        this.bitmap = bitmap
    }
}
