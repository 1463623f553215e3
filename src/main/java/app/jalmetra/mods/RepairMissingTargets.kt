package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementMode
import app.jalmetra.data.ModPlacementRecipe
import java.io.File
import java.nio.file.Files

/**
 * Repairs an active mod install by recreating only planned target files
 * that have gone missing on disk. Does NOT re-apply the whole install -
 * existing targets and existing symlinks are left alone.
 *
 * Safe fail-closed: if the plan built against the reviewed plan is not
 * complete, nothing is written.
 */
suspend fun repairMissingTargets(
    install: ModInstall,
    recipes: List<ModPlacementRecipe>,
    gameRootDir: File,
    winePrefix: String,
    reviewedPlan: ModInstallPlan,
): ModPlacementResult {
    var filesCreated = 0
    var filesSkipped = 0
    // Built with the reviewed plan and dryRun = false, so repair works from that plan's entries.
    val materializationPlan = ModMaterializer.materializationPlan(
        install = install,
        recipes = recipes,
        gameRootDir = gameRootDir,
        winePrefix = winePrefix,
        dryRun = false,
        reviewedPlan = reviewedPlan,
    )
    // This check comes before any operation, so an incomplete plan writes nothing.
    if (!materializationPlan.isComplete) {
        return ModMaterializer.blockedResult(materializationPlan)
    }
    val errors = materializationPlan.errors.toMutableMap()
    materializationPlan.operations.forEach { operation ->
        try {
            when (operation.mode) {
                ModPlacementMode.SYMLINK -> {
                    // File.exists follows links and is false for a dangling symlink, so
                    // isSymbolicLink is also checked. That way an existing link, even a broken
                    // one, is left as is and counted as skipped.
                    val existsOrSymlink = operation.target.exists() || Files.isSymbolicLink(operation.target.toPath())
                    if (existsOrSymlink) filesSkipped++
                    else if (ModMaterializer.ensureSymlink(operation.target, operation.source)) filesCreated++
                    else filesSkipped++
                }
                // Both copy modes only fill in missing files and never overwrite. That is why the
                // result reports no backups and no manifests.
                ModPlacementMode.COPY, ModPlacementMode.OVERWRITE_COPY -> {
                    val result = ModMaterializer.copyMissingFiles(operation.target, operation.source)
                    filesCreated += result.created
                    filesSkipped += result.skipped
                }
            }
        } catch (e: Exception) {
            // As in apply, a failure is recorded by absolute target path and the loop continues.
            errors[operation.target.absolutePath] = "${e::class.simpleName}: ${e.message}"
        }
    }
    return ModPlacementResult(
        filesCreated = filesCreated,
        filesSkipped = filesSkipped,
        filesBackedUp = 0,
        errors = errors,
        manifests = emptyList(),
    )
}
