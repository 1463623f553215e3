/*
 * Undoes an install by rebuilding its materialization plan from the recipes and handing each
 * planned operation to the removal helper for its placement mode. The helpers and this loop add to
 * one shared skipped list, which is returned as the unresolved targets.
 */
package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementMode
import app.jalmetra.data.ModPlacementRecipe
import java.io.File

/**
 * Removes the symlinks and copied files the install placed. The already
 * restored overwrite targets are handed to the removal of overwrite-copy
 * entries.
 *
 * Returns the targets that were skipped or could not be removed, together
 * with the plan's error keys, without duplicates.
 */
suspend fun removeAppliedFiles(
    restoredOverwriteTargets: Set<String>,
    install: ModInstall,
    recipes: List<ModPlacementRecipe>,
    gameRootDir: File,
    winePrefix: String,
): List<String> {
    // Restored paths become WindowsPathIdentity keys, so the overwrite removal matches them in the
    // same key form it uses for planned targets, not as raw strings.
    val restoredOverwriteTargetKeys = restoredOverwriteTargets.mapTo(mutableSetOf()) { WindowsPathIdentity.absoluteKey(File(it)) }
    val skipped = mutableListOf<String>()
    // The plan is rebuilt here instead of being read back, so removal covers whatever the recipes
    // resolve to now.
    val plan = ModMaterializer.materializationPlan(
        install = install,
        recipes = recipes,
        gameRootDir = gameRootDir,
        winePrefix = winePrefix,
        dryRun = false,
    )
    // No isComplete check is made here, so every planned operation is attempted even when the plan
    // carries errors.
    plan.operations.forEach { operation ->
        val failed = runCatching {
            when (operation.mode) {
                ModPlacementMode.SYMLINK -> ModMaterializer.removeSymlink(operation.target, operation.source, skipped)
                ModPlacementMode.COPY -> ModMaterializer.removeCopiedEntry(
                    target = operation.target,
                    source = operation.source,
                    installId = install.installId,
                    skipped = skipped,
                    restoreInsteadOfDelete = false,
                    true,
                )
                ModPlacementMode.OVERWRITE_COPY -> ModMaterializer.removeCopiedEntry(
                    target = operation.target,
                    source = operation.source,
                    installId = install.installId,
                    skipped = skipped,
                    restoreInsteadOfDelete = true,
                    true,
                    restoredOverwriteTargetKeys = restoredOverwriteTargetKeys,
                    true,
                )
            }
            // Reaching this line means no exception was thrown; any exception makes getOrDefault
            // return true and marks the operation failed.
            false
        }.getOrDefault(true)
        if (failed) {
            // Failures are recorded as "<targetRoot>:<targetRelativePath>" rather than as an
            // absolute path.
            skipped += "${operation.targetRoot}:${operation.targetRelativePath}"
        }
    }
    // Plan error keys are appended so that entries the plan could not resolve are reported too.
    skipped += plan.errors.keys
    // distinct keeps the first occurrence of each entry in order, which drops duplicates between
    // helper entries, failures and error keys.
    return skipped.distinct()
}
