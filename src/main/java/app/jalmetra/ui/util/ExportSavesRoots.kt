package app.jalmetra.ui.util

import app.jalmetra.data.SteamApp

private suspend fun exportSavesRoots(
    app: SteamApp,
    prefixToPath: (String) -> String,
): List<SteamSaveTransfer.ResolvedSaveRoot> {
    // Root resolution is delegated; prefixToPath is passed through unchanged.
    return SteamSaveTransfer.resolveExportRoots(app = app, prefixToPath = prefixToPath)
}
