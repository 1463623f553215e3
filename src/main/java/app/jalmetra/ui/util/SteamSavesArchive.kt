/*
 * Moves a Steam game's saves between its container and a zip archive, on the IO dispatcher. Export
 * resolves each save root through SteamSaveTransfer, using a prefix map built for the game's
 * container. It then writes manifest.json followed by one entry per save file under
 * files/<rootId>/. Import opens the archive twice: first to read and check the manifest's app id,
 * then to stream each files/ entry into the root the app still has for that id. Both throw
 * IOException when the app isn't in the library or the archive can't be opened.
 */
package app.jalmetra.ui.util

import android.content.Context
import android.net.Uri
import app.jalmetra.data.GameSource
import app.jalmetra.data.SteamApp
import app.jalmetra.service.SteamService
import app.jalmetra.utils.ContainerUtils
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exports Steam game [steamAppId]'s saves (each save root of its app info, resolved in its container)
 * to the archive at [uri], with a manifest of the roots; returns how many files went in.
 */
suspend fun exportSteamSaves(context: Context, uri: Uri, steamAppId: Int): Int = withContext(Dispatchers.IO) {
    val app = SteamService.getAppInfoOf(steamAppId) ?: throw IOException("Steam app $steamAppId isn't in the library")
    val roots = exportSavesRoots(app, savePrefixToPath(context, steamAppId))
    exportSavesArchive(context, uri, roots, steamAppId, app)
    // Counts only paths that are still regular files, the same test the writer uses to skip them,
    // so a save removed after resolving is left out of both.
    roots.sumOf { root -> root.files.count { Files.isRegularFile(it) } }
}

/** Imports the archive at [uri] (an export of [steamAppId]'s saves) into the roots its manifest maps to; returns how many files came back. */
suspend fun importSteamSaves(context: Context, uri: Uri, steamAppId: Int): Int = withContext(Dispatchers.IO) {
    val app = SteamService.getAppInfoOf(steamAppId) ?: throw IOException("Steam app $steamAppId isn't in the library")
    val manifest = importSavesArchiveManifest(context, uri)
    // Checked before anything is written, so another game's archive changes no files.
    if (manifest.appId != steamAppId) throw IOException("The archive holds the saves of ${manifest.gameName}")
    // A counter passed by reference, so the increments made inside importSavesArchive reach this
    // result.
    val imported = Ref.IntRef()
    importSavesArchive(context, uri, importSavesRootMap(app, manifest, savePrefixToPath(context, steamAppId)), imported)
    imported.element
}

/** Where a save root of the app info's save files (ufs `root`) is for [steamAppId]: its install folder, or a folder of the container's Windows user. */
private fun savePrefixToPath(context: Context, steamAppId: Int): (String) -> String {
    // The container is looked up by the id STEAM_<appId>, and every Windows-side root lies under
    // its xuser profile.
    val user = File(ContainerUtils.getContainer(context, "${GameSource.STEAM.name}_$steamAppId").rootDir, ".wine/drive_c/users/xuser").path
    // Root names match case-insensitively. For example, WinAppDataLocal becomes
    // <user>/AppData/Local, and a root not listed falls back to the user folder itself.
    return { root ->
        when (root.lowercase()) {
            "gameinstall" -> SteamService.getAppDirPath(steamAppId)
            "winmydocuments" -> "$user/Documents"
            "winappdatalocal" -> "$user/AppData/Local"
            "winappdatalocallow" -> "$user/AppData/LocalLow"
            "winappdataroaming" -> "$user/AppData/Roaming"
            "winsavedgames" -> "$user/Saved Games"
            else -> user
        }
    }
}

private suspend fun exportSavesRoots(
    app: SteamApp,
    prefixToPath: (String) -> String,
): List<SteamSaveTransfer.ResolvedSaveRoot> {
    return SteamSaveTransfer.resolveExportRoots(app = app, prefixToPath = prefixToPath)
}

private suspend fun exportSavesArchive(
    context: Context,
    uri: Uri,
    roots: List<SteamSaveTransfer.ResolvedSaveRoot>,
    steamAppId: Int,
    app: SteamApp,
) {
    val output =
        context.contentResolver.openOutputStream(uri)
            ?: throw IOException("Unable to open destination")
    // The inner use closes the zip first, writing its directory, before the outer use closes the
    // destination stream.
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
            // The manifest goes first, so a reader scanning entries in order meets it before the
            // save files.
            zipOutputStream.putNextEntry(ZipEntry("manifest.json"))
            zipOutputStream.write(
                SteamSaveTransfer.json
                    .encodeToString(SteamSaveTransfer.SaveArchiveManifest.serializer(), manifest)
                    .toByteArray(Charsets.UTF_8),
            )
            zipOutputStream.closeEntry()

            for (root in roots) {
                for (filePath in root.files) {
                    // A file gone since the roots were resolved is skipped rather than failing the
                    // export.
                    if (!Files.isRegularFile(filePath)) continue
                    // For example, a root of .../AppData/Local/Game and a file
                    // .../Game/slot1/save.dat give slot1/save.dat, with any backslashes turned to
                    // slashes.
                    val relativePath =
                        SteamSaveTransfer.normalizeRelativePath(root.absolutePath.relativize(filePath).toString())
                    // writeArchiveEntry later splits this name at the first slash after files/ to
                    // find the root again, which the one-segment rootId allows.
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

private suspend fun importSavesArchiveManifest(
    context: Context,
    uri: Uri,
): SteamSaveTransfer.SaveArchiveManifest {
    return SteamSaveTransfer.readArchiveManifest(context, uri)
}

private suspend fun importSavesRootMap(
    app: SteamApp,
    archiveManifest: SteamSaveTransfer.SaveArchiveManifest,
    prefixToPath: (String) -> String,
): Map<String, Path> {
    return SteamSaveTransfer.resolveImportRoots(
        app = app,
        manifestRoots = archiveManifest.roots,
        prefixToPath = prefixToPath,
    )
}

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
                    // Only files/ entries carry saves; the manifest and folder entries are passed
                    // over.
                    if (entry.isDirectory || entry.name == "manifest.json" || !entry.name.startsWith("files/")) {
                        continue
                    }
                    // The zip stream yields only the current entry's bytes. Entries whose root the
                    // app no longer has, or whose path would leave that root, return false and
                    // aren't counted.
                    if (SteamSaveTransfer.writeArchiveEntry(zipInputStream, entry.name, rootMap)) {
                        importedFileCount.element++
                    }
                } finally {
                    // Runs for skipped and written entries alike, closing each entry before the
                    // next is read.
                    zipInputStream.closeEntry()
                }
            }
        }
    }
}
