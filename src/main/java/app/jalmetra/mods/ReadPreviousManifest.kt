/*
 * Fetches an install's prior ownership manifest from the store under its app's cache root, or null
 * if none exists.
 */
package app.jalmetra.mods

import android.content.Context

import app.jalmetra.data.ModInstall

internal suspend fun readPreviousManifest(
    context: Context,
    install: ModInstall,
): ModOwnershipManifest? = ModOwnershipStore.readPrevious(
    cacheRoot = NexusModManager.cacheRoot(context, install.appId),
    installId = install.installId,
)
