package app.jalmetra.ui.util

import android.content.Context
import android.net.Uri
import app.jalmetra.data.SteamApp
import java.io.BufferedOutputStream
import java.io.IOException
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

private suspend fun exportSavesArchive(
    context: Context,
    uri: Uri,
    roots: List<SteamSaveTransfer.ResolvedSaveRoot>,
    steamAppId: Int,
    app: SteamApp,
) {
    // openOutputStream may return null, so fail with an IOException instead of writing nothing.
    val output =
        context.contentResolver.openOutputStream(uri)
            ?: throw IOException("Unable to open destination")
    output.use { outputStream ->
        ZipOutputStream(
            (outputStream as? BufferedOutputStream) ?: BufferedOutputStream(outputStream),
        ).use { zipOutputStream ->
            val manifest =
                SteamSaveTransfer.SaveArchiveManifest(
                    appId = steamAppId,
                    gameName = app.name,
                    exportedAtEpochMillis = System.currentTimeMillis(),
                    roots =
                        roots.map {
                            SteamSaveTransfer.SaveRoot(
                                rootId = it.rootId,
                                absolutePath = it.absolutePath.toString(),
                            )
                        },
                )
            // The manifest is its own entry; import skips "manifest.json" when copying files.
            zipOutputStream.putNextEntry(ZipEntry("manifest.json"))
            zipOutputStream.write(
                SteamSaveTransfer.json
                    .encodeToString(SteamSaveTransfer.SaveArchiveManifest.serializer(), manifest)
                    .toByteArray(Charsets.UTF_8),
            )
            zipOutputStream.closeEntry()

            for (root in roots) {
                for (filePath in root.files) {
                    // Listed paths that are gone or are not regular files are skipped, not treated
                    // as errors.
                    if (!Files.isRegularFile(filePath)) continue
                    val relativePath =
                        SteamSaveTransfer.normalizeRelativePath(root.absolutePath.relativize(filePath).toString())
                    // Name is "files/<rootId>/<relative path>", e.g. "files/<rootId>/a/b.sav";
                    // import only copies entries under "files/".
                    zipOutputStream.putNextEntry(ZipEntry("files/${root.rootId}/$relativePath"))
                    Files.newInputStream(filePath).use { inputStream ->
                        inputStream.copyTo(zipOutputStream)
                    }
                    zipOutputStream.closeEntry()
                }
            }
        }
    }
}
