package app.jalmetra.ui.util

import android.content.Context
import android.net.Uri

private suspend fun importSavesArchiveManifest(
    context: Context,
    uri: Uri,
): SteamSaveTransfer.SaveArchiveManifest {
    // Reads only the manifest; file import opens the uri again.
    return SteamSaveTransfer.readArchiveManifest(context, uri)
}
