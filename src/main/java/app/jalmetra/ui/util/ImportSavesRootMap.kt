package app.jalmetra.ui.util

import app.jalmetra.data.SteamApp
import java.nio.file.Path

private suspend fun importSavesRootMap(
    app: SteamApp,
    archiveManifest: SteamSaveTransfer.SaveArchiveManifest,
    prefixToPath: (String) -> String,
): Map<String, Path> {
    // The returned map is what importSavesArchive hands to writeArchiveEntry.
    return SteamSaveTransfer.resolveImportRoots(
        app = app,
        manifestRoots = archiveManifest.roots,
        prefixToPath = prefixToPath,
    )
}
