/*
 * Removes each install of one app through deleteInstall, then wipes the app's cache and backup
 * roots and returns every skipped path.
 */
package app.jalmetra.mods

import android.content.Context

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteInstallsForApp(
    context: Context,
    appId: String,
    restoreBackups: Boolean,
    gameRootDir: File,
    winePrefix: String?,
): List<String> = withContext(Dispatchers.IO) {
    val installs = NexusModManager.dao(context).getInstallsForApp(appId)
    val skipped = installs.flatMap { install ->
        deleteInstall(context, install, restoreBackups, gameRootDir, winePrefix)
    }
    // Runs after the loop, so each install's own cleanup still finds its data.
    NexusModManager.cacheRoot(context, appId).deleteRecursively()
    NexusModManager.backupRoot(context, appId).deleteRecursively()
    skipped
}
