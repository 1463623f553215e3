/*
 * Undoes an applied materialization plan in three passes and returns the target paths it could not
 * remove. It removes newly created symlinks first, deepest first. It then deletes newly copied
 * files, newest first, but only while they still match their source. Last, it handles newly
 * created directories that no longer hold a planned copy. Each step's failure is caught and
 * recorded, so one bad target does not stop the rest.
 */
package app.jalmetra.mods

import app.jalmetra.data.ModPlacementMode

import java.io.File
import java.nio.file.Files

internal fun rollbackAppliedPlan(
    restoredOverwriteTargets: Set<String>,
    plan: ModMaterializationPlan,
): List<String> {
    val skipped = mutableListOf<String>()
    // Targets already restored from overwrite backups are keyed the same way as planned files, so
    // they are kept rather than deleted.
    val restoredTargetKeys = restoredOverwriteTargets
        .mapTo(mutableSetOf()) { WindowsPathIdentity.absoluteKey(File(it)) }
    // This pass takes only symlinks that did not exist before, and removeSymlink also receives the
    // skipped list to add to.
    val symlinkOperations = plan.operations.filter { operation ->
        operation.mode == ModPlacementMode.SYMLINK && !operation.targetExistedBefore
    }.sortedWith(PlannedEntryTargetPathLengthComparator())
    symlinkOperations.forEach { operation ->
        runCatching {
            ModMaterializer.removeSymlink(
                operation.target,
                operation.source,
                skipped,
            )
        }.onFailure {
            skipped += operation.target.absolutePath
        }
    }
    // The list is reversed so that later-planned files are removed first.
    val filesToDelete = plan.files.asReversed().filter { plannedFile ->
        plannedFile.mode != ModPlacementMode.SYMLINK &&
            !plannedFile.targetExistedBefore &&
            plannedFile.normalizedTargetKey !in restoredTargetKeys
    }
    filesToDelete.forEach { plannedFile ->
        runCatching {
            val target = plannedFile.target
            if (target.exists() || Files.isSymbolicLink(target.toPath())) {
                val currentHash = if (target.isFile) ModMaterializer.sha256(target) else ""
                val sourceHash = if (plannedFile.source.isFile) {
                    ModMaterializer.sha256(plannedFile.source)
                } else {
                    ""
                }
                // A file is deleted only when its content hash equals the source's. An edited
                // file, a directory or a missing source is reported as skipped instead.
                if (target.isFile && sourceHash.isNotBlank() && currentHash == sourceHash) {
                    target.delete()
                    target.parentFile?.let { parent ->
                        ModMaterializer.deleteEmptyDirs(parent, target.parentFile?.parentFile)
                    }
                } else {
                    skipped += target.absolutePath
                }
            }
        }.onFailure {
            skipped += plannedFile.target.absolutePath
        }
    }
    val directoryOperations = plan.operations.asReversed().filter { operation ->
        operation.mode == ModPlacementMode.COPY &&
            operation.source.isDirectory &&
            !operation.targetExistedBefore
    }
    directoryOperations.forEach { operation ->
        runCatching {
            val targetDir = operation.target.absoluteFile.toPath().normalize()
            // A directory is kept if any planned copy under it still exists, for example a file
            // the pass above skipped.
            val hasPreservedTarget = plan.files.any { plannedFile ->
                plannedFile.mode == ModPlacementMode.COPY &&
                    plannedFile.target.absoluteFile.toPath()
                        .normalize()
                        .startsWith(targetDir) &&
                    (plannedFile.target.exists() || Files.isSymbolicLink(plannedFile.target.toPath()))
            }
            if (!hasPreservedTarget) {
                // The marker is only removed when it belongs to this install.
                val marker = File(operation.target, ".jalmetra_mod_install")
                if (marker.isFile && marker.readText() == plan.installId) {
                    check(marker.delete()) { "Could not remove rollback marker" }
                }
                ModMaterializer.deleteEmptyDirs(operation.target, operation.target.parentFile)
            }
        }.onFailure {
            skipped += operation.target.absolutePath
        }
    }
    // A target can be added more than once across the passes, so duplicates are dropped.
    return skipped.distinct()
}
