package app.jalmetra.theme

import android.net.Uri
import java.io.File
import java.io.IOException
import kotlinx.coroutines.sync.withLock

internal suspend fun ThemeManager.setFont(themeId: String, uri: Uri?, key: String?) {
    // Resolve which font-picker component this targets.
    val component = mutex.withLock { component(themeId, key, "font-picker") }
    val dir = stateDir(themeId)
    var newFile: String? = null
    if (uri != null) {
        dir.mkdirs()
        // Per-component file name (unsigned hex of the key hash) plus a timestamp.
        val keyTag = Integer.toHexString(component.key.hashCode())
        val base = "font-$keyTag-${System.currentTimeMillis()}"
        val tmp = File(dir, "$base.tmp")
        try {
            val cr = appContext.contentResolver
            val stream = cr.openInputStream(uri)
                ?: throw IOException("Cannot read the selected font")
            // Copies at most 8 MiB (8 × 1024 × 1024 = 8_388_608 bytes) into the temp file.
            stream.use { copyCapped(it, tmp, 8_388_608L) }
            // The extension follows the detected font format.
            val ext = RemoteFonts.fontExt(tmp.readBytes())
                ?: throw IOException("Not a TrueType, OpenType, WOFF or WOFF2 font")
            val name = "$base.$ext"
            val dest = File(dir, name)
            if (!tmp.renameTo(dest)) throw IOException("Cannot save the font")
            newFile = name
        } finally {
            // After a successful rename the temp path no longer exists, so this only removes a
            // partial copy when a step failed.
            tmp.delete()
        }
    }
    mutex.withLock {
        val entry = entries.firstOrNull { it.id == themeId }
            ?: throw IllegalArgumentException("No theme $themeId")
        // The previous font file is dropped even when uri is null, so a null uri clears the font.
        entry.fonts.remove(component.key)?.let { File(dir, it).delete() }
        if (newFile != null) entry.fonts[component.key] = newFile
        saveLocked()
        recomputeLocked()
    }
}
