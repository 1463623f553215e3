/*
 * Passes an install, its recipes, game root, Wine prefix and reviewed plan straight to the
 * materializer's missing-target repair, returning its placement result unchanged.
 */
package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe

import java.io.File

internal suspend fun repairMissingAppliedTargets(
    install: ModInstall,
    recipes: List<ModPlacementRecipe>,
    gameRootDir: File,
    winePrefix: String,
    reviewedPlan: ModInstallPlan,
): ModPlacementResult = ModMaterializer.repairMissingTargets(
    install = install,
    recipes = recipes,
    gameRootDir = gameRootDir,
    winePrefix = winePrefix,
    reviewedPlan = reviewedPlan,
)
