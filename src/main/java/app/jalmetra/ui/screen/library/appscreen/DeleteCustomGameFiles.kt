/*
 * Removes a custom game by cleaning its Nexus Mods data first, deleting its folder only when it is
 * managed, dropping it from the manual folder set, then clearing the scanner cache.
 */
package app.jalmetra.ui.screen.library.appscreen

import android.content.Context
import app.jalmetra.PrefManager
import app.jalmetra.data.LibraryItem
import app.jalmetra.utils.CustomGameScanner
import java.io.File

/**
 * Delete the custom game's managed files and remove its folder registration.
 */
internal suspend fun deleteCustomGameFiles(
    screen: CustomGameAppScreen,
    context: Context,
    libraryItem: LibraryItem,
) {
    // A null path skips deletion and unregistration, but mod cleanup and cache invalidation still
    // run.
    val folderPath = CustomGameScanner.getFolderPathFromAppId(libraryItem.appId)
    val gameFolder = folderPath?.let(::File)

    // Clean up Nexus Mods data BEFORE deleting anything
    screen.cleanupNexusModsForApp(context, libraryItem, gameFolder)

    if (folderPath != null) {
        // Unmanaged folders stay on disk and only lose their registration.
        if (CustomGameScanner.isManagedFolder(folderPath)) {
            gameFolder?.deleteRecursively()
        }

        val manualFolders = PrefManager.customGameManualFolders.toMutableSet()
        manualFolders.remove(folderPath)
        PrefManager.customGameManualFolders = manualFolders
    }
    CustomGameScanner.invalidateCache()
}
