/*
 * Runs the install health check for one game by forwarding the context, its app id, its game root
 * directory and its Wine prefix to NexusModManager, and returns that report.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import app.jalmetra.data.LibraryItem
import app.jalmetra.mods.ModHealthReport
import app.jalmetra.mods.NexusModManager
import app.jalmetra.mods.checkInstallHealthForApp
import java.io.File

internal suspend fun checkInstallHealth(
    context: Context,
    libraryItem: LibraryItem,
    gameRootDir: File,
    winePrefix: String,
): ModHealthReport = NexusModManager.checkInstallHealthForApp(context, libraryItem.appId, gameRootDir, winePrefix)
