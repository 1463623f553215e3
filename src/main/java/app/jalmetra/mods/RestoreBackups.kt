/*
 * Copies backup files back over the targets named in overwrite manifests, and returns the targets
 * it left alone because the backup was missing or the file had changed.
 */
package app.jalmetra.mods

import app.jalmetra.data.ModOverwriteManifest

import java.io.File

internal fun restoreBackups(manifests: List<ModOverwriteManifest>): List<String> {
    val skipped = mutableListOf<String>()
    val targetKeys = mutableSetOf<String>()
    // Longest target paths first; each target is restored at most once.
    manifests.sortedWith(ManifestTargetPathLengthComparator()).forEach { manifest ->
        if (!targetKeys.add(WindowsPathIdentity.absoluteKey(File(manifest.targetPath)))) {
            return@forEach
        }
        val target = File(manifest.targetPath)
        // A blank backup path means there is nothing to restore, and it is not reported as
        // skipped.
        if (manifest.backupPath.isBlank()) {
            return@forEach
        }
        val backup = File(manifest.backupPath)
        if (!backup.isFile) {
            skipped += manifest.targetPath
            return@forEach
        }
        // A missing target hashes to empty and is restored, while an existing target must still
        // match the installed hash or it is skipped as changed.
        val currentHash = if (target.isFile) ModMaterializer.sha256(target) else ""
        if (currentHash.isNotBlank() && currentHash != manifest.installedHash) {
            skipped += manifest.targetPath
            return@forEach
        }
        ModMaterializer.deleteTargetSymlinkIfPresent(target)
        target.parentFile?.mkdirs()
        backup.copyTo(target, overwrite = true)
    }
    return skipped
}
