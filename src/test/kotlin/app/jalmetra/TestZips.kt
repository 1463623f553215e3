package app.jalmetra

import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A zip of [entries] (path inside the zip to its text or bytes), as themes and sound packs come. */
fun zipBytes(vararg entries: Pair<String, Any>): ByteArray = ByteArrayOutputStream().also { bytes ->
    ZipOutputStream(bytes).use { out ->
        for ((name, content) in entries) {
            out.putNextEntry(ZipEntry(name))
            out.write(content as? ByteArray ?: content.toString().toByteArray())
        }
    }
}.toByteArray()

/** [zipBytes] saved under [dir], as the file a picker hands the app. */
fun zipUri(dir: File, vararg entries: Pair<String, Any>): Uri =
    Uri.fromFile(File(dir, "test-${System.nanoTime()}.zip").apply { writeBytes(zipBytes(*entries)) })
