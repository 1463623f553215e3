package app.jalmetra.ui.util

import android.content.Context
import android.net.Uri
import java.io.BufferedInputStream
import java.io.IOException
import java.nio.file.Path
import java.util.zip.ZipInputStream
import kotlin.jvm.internal.Ref

private suspend fun importSavesArchive(
    context: Context,
    uri: Uri,
    rootMap: Map<String, Path>,
    importedFileCount: Ref.IntRef,
) {
    val input =
        context.contentResolver.openInputStream(uri)
            ?: throw IOException("Unable to open archive")
    input.use { inputStream ->
        ZipInputStream((inputStream as? BufferedInputStream) ?: BufferedInputStream(inputStream)).use { zipInputStream ->
            while (true) {
                val entry = zipInputStream.nextEntry ?: break
                try {
                    // Only entries under "files/" are imported; directories and the manifest are
                    // skipped.
                    if (entry.isDirectory || entry.name == "manifest.json" || !entry.name.startsWith("files/")) {
                        continue
                    }
                    if (SteamSaveTransfer.writeArchiveEntry(zipInputStream, entry.name, rootMap)) {
                        importedFileCount.element++
                    }
                } finally {
                    // Runs on continue and on exceptions, so every entry is closed before
                    // nextEntry.
                    zipInputStream.closeEntry()
                }
            }
        }
    }
}
