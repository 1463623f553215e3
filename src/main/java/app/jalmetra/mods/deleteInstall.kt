/*
 * Removes one install completely by disabling it first, restoring backups if asked, then erasing
 * its records and files on the IO dispatcher.
 */
package app.jalmetra.mods

import android.content.Context

import app.jalmetra.data.ModInstall

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteInstall(
    context: Context,
    install: ModInstall,
    restoreBackups: Boolean,
    gameRootDir: File,
    winePrefix: String?,
): List<String> {
    val skipped = NexusModManager.disableInstallLocked(context, install, restoreBackups, gameRootDir, winePrefix)
    // The returned list holds the paths that disabling skipped.
    return withContext(Dispatchers.IO) { deleteInstallFiles(context, install, skipped) }
}
