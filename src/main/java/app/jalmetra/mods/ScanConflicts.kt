/*
 * Builds a materialization plan for an install and reports each planned target that would collide
 * with something already on disk. Overwrite-copy operations are passed to overwriteConflicts. For
 * any other mode, a missing target is no conflict. An existing target is a conflict unless it is a
 * symlink that already resolves to the operation's source.
 */
package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementMode
import app.jalmetra.data.ModPlacementRecipe

import java.io.File
import java.nio.file.Files

internal fun scanConflicts(
    install: ModInstall,
    recipes: List<ModPlacementRecipe>,
    gameRootDir: File,
    winePrefix: String,
    reviewedPlan: ModInstallPlan,
): List<ModPlacementConflict> {
    val plan = ModMaterializer.materializationPlan(
        install,
        recipes,
        gameRootDir,
        winePrefix,
        false,
        reviewedPlan,
    )
    return plan.operations.flatMap { operation ->
        when (operation.mode) {
            ModPlacementMode.OVERWRITE_COPY -> ModMaterializer.overwriteConflicts(operation)
            else -> {
                // A broken symlink fails exists(), so it is checked for separately.
                if (!operation.target.exists() && !Files.isSymbolicLink(operation.target.toPath())) {
                    return@flatMap emptyList()
                }
                // Canonical files are compared so that different spellings of the same path still
                // match.
                val expectedSymlink = Files.isSymbolicLink(operation.target.toPath()) &&
                    ModMaterializer.resolveSymlinkTarget(operation.target)?.canonicalFile ==
                    operation.source.canonicalFile
                if (expectedSymlink) {
                    emptyList()
                } else {
                    listOf(
                        ModPlacementConflict(
                            operation.source.absolutePath,
                            operation.target.absolutePath,
                            operation.source.isDirectory,
                        ),
                    )
                }
            }
        }
    }
}
