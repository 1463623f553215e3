/*
 * Disables an install without deleting it, delegating to disableInstallLocked and returning the
 * paths it skipped.
 */
package app.jalmetra.mods

import android.content.Context

import app.jalmetra.data.ModInstall

import java.io.File

suspend fun disableInstall(
    context: Context,
    install: ModInstall,
    restoreBackups: Boolean,
    gameRootDir: File,
    winePrefix: String?,
): List<String> = NexusModManager.disableInstallLocked(context, install, restoreBackups, gameRootDir, winePrefix)
