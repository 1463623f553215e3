/*
 * Reads the ownership manifest of each install of one library item from that item's mod cache.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.State
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.mods.ModOwnershipManifest
import app.jalmetra.mods.ModOwnershipStore
import app.jalmetra.mods.NexusModManager

internal fun loadInstallManifests(
    context: Context,
    libraryItem: LibraryItem,
    installs: State<List<ModInstall>>,
): List<ModOwnershipManifest> {
    val cacheRoot = NexusModManager.cacheRoot(context, libraryItem.appId)
    // mapNotNull drops installs whose read returns null, so the result can be shorter than the
    // install list, or empty.
    return installs.value.mapNotNull { install ->
        ModOwnershipStore.read(cacheRoot, install.installId)
    }
}
