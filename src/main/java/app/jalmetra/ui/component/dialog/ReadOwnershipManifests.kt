/*
 * Reads the current and the previous ownership manifest of one install from the cache of that
 * install's own app.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import app.jalmetra.data.ModInstall
import app.jalmetra.mods.ModOwnershipManifest
import app.jalmetra.mods.ModOwnershipStore
import app.jalmetra.mods.NexusModManager

internal fun readOwnershipManifests(
    context: Context,
    install: ModInstall,
): Pair<ModOwnershipManifest?, ModOwnershipManifest?> {
    val cacheRoot = NexusModManager.cacheRoot(context, install.appId)
    // Each side of the pair can be null on its own, so callers must check both.
    return ModOwnershipStore.read(cacheRoot, install.installId) to
        ModOwnershipStore.readPrevious(cacheRoot, install.installId)
}
