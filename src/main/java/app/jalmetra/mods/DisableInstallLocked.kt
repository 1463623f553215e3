/*
 * Turns off a mod install. A record not in APPLIED status is simply marked disabled. Otherwise the
 * owned files listed in the ownership manifest from the app's cache are removed, with backups
 * optionally restored through the overwrite manifests. The manifest is then saved as DISABLED, and
 * the database record is disabled last. The caller gets back the paths that cleanup skipped, or
 * one advisory message.
 */
package app.jalmetra.mods

import android.content.Context

import app.jalmetra.data.ModInstall

internal suspend fun disableInstallLocked(
    context: Context,
    install: ModInstall,
    restoreBackups: Boolean,
): List<String> {
    val dao = NexusModManager.dao(context)
    // Installs not in APPLIED status have no files removed, so the record is only flipped and
    // nothing is reported.
    if (install.status != "APPLIED") {
        dao.updateInstallEnabled(install.installId, enabled = false, status = "DISABLED")
        return emptyList()
    }

    val manifests = dao.getOverwriteManifests(install.installId)
    val cacheRoot = NexusModManager.cacheRoot(context, install.appId)
    val manifest = ModOwnershipStore.read(cacheRoot, install.installId)
    // With no ownership manifest, no files are deleted, yet the install is still disabled; the
    // returned message stands in for skipped paths.
    if (manifest == null) {
        dao.updateInstallEnabled(install.installId, enabled = false, status = "DISABLED")
        return listOf("Verify and track this mod's installed files before disabling or removing it safely")
    }

    val cleanup = ModOwnershipReconciler.removeOwnedFiles(
        ownership = manifest,
        overwrites = manifests,
        restoreBackups = restoreBackups,
    )
    // Files kept on disk during cleanup replace their entries; all others are recorded as no longer stale.
    val preservedByTarget = cleanup.preserved.associateBy { it.normalizedTargetKey }
    ModOwnershipStore.write(
        cacheRoot,
        manifest.copy(
            state = ModOwnershipState.DISABLED,
            files = manifest.files.map { file ->
                preservedByTarget[file.normalizedTargetKey] ?: file.copy(stale = false)
            },
        ),
    )
    // This runs only after the DISABLED manifest has been written.
    dao.updateInstallEnabled(install.installId, enabled = false, status = "DISABLED")
    return cleanup.skippedPaths
}
