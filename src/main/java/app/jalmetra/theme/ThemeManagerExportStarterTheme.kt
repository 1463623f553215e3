package app.jalmetra.theme

import android.net.Uri
import app.jalmetra.theme.ThemeManager.appContext
import app.jalmetra.theme.ThemeManager.starterImage
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.text.Charsets

/**
 * Write the starter theme (theme.json, theme.css and background.png) as a zip
 * to the destination the user picked.
 */
internal suspend fun exportStarterTheme(destZip: Uri) {
    // openOutputStream returns null when the provider cannot open the destination.
    val out = appContext.contentResolver.openOutputStream(destZip) ?: throw IOException("Cannot write the file")
    // use closes the zip and the underlying stream even if a write fails.
    ZipOutputStream(out).use { zip ->
        fun put(name: String, bytes: ByteArray) {
            // Every file sits under one top-level folder, so unpacking yields a single theme
            // directory.
            zip.putNextEntry(ZipEntry("JalmeTra Starter/$name"))
            zip.write(bytes)
            zip.closeEntry()
        }
        put("theme.json", StarterTheme.themeJson.toByteArray(Charsets.UTF_8))
        put("theme.css", StarterTheme.themeCss.toByteArray(Charsets.UTF_8))
        put("background.png", starterImage())
    }
}
