package app.jalmetra.theme

import android.net.Uri
import java.io.File
import java.io.IOException
import kotlinx.coroutines.sync.withLock

internal suspend fun ThemeManager.setImage(themeId: String, uri: Uri?, key: String?) {
    // Resolve which image-picker component this targets.
    val component = mutex.withLock { component(themeId, key, "image-picker") }
    val dir = stateDir(themeId)
    var newFile: String? = null
    if (uri != null) {
        dir.mkdirs()
        val cr = appContext.contentResolver
        val ext = when (cr.getType(uri)) {
            "image/png" -> "png"
            "image/jpeg" -> "jpg"
            "image/webp" -> "webp"
            "image/gif" -> "gif"
            else -> "img"
        }
        // Per-component file name (unsigned hex of the key hash) plus a timestamp.
        val keyTag = Integer.toHexString(component.key.hashCode())
        val name = "img-$keyTag-${System.currentTimeMillis()}.$ext"
        val dest = File(dir, name)
        val stream = cr.openInputStream(uri)
            ?: throw IOException("Cannot read the selected image")
        // Caps the copy at 20 MiB (20 × 1024 × 1024 = 20_971_520 bytes), writing straight to the
        // final file.
        stream.use { input -> copyCapped(input, dest, 20_971_520L) }
        newFile = name
    }
    mutex.withLock {
        val entry = entries.firstOrNull { it.id == themeId }
            ?: throw IllegalArgumentException("No theme $themeId")
        // The replaced image file is deleted, and a null uri only clears the entry.
        entry.images.remove(component.key)?.let { File(dir, it).delete() }
        if (newFile != null) entry.images[component.key] = newFile
        saveLocked()
        recomputeLocked()
    }
}
