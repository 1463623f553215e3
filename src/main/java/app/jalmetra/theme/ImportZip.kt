package app.jalmetra.theme

import android.net.Uri
import java.io.File
import java.io.IOException

suspend fun importZip(uri: Uri): InstalledTheme {
    // The nanoTime suffix makes name clashes between concurrent imports unlikely.
    val tmp = File(ThemeManager.appContext.cacheDir, "theme-import-${System.nanoTime()}.zip")
    try {
        ThemeManager.appContext.contentResolver.openInputStream(uri)?.use { input ->
            // Copy at most 100 MiB.
            ThemeManager.copyCapped(input, tmp, 104857600L)
        } ?: throw IOException("Cannot read the selected file")
        // "Dark.zip" gives "Dark"; stays null when no name is known.
        val display = ThemeManager.displayName(uri)?.substringBeforeLast('.')
        return ThemeManager.installZip(tmp, display, true, null)
    } finally {
        tmp.delete()
    }
}
