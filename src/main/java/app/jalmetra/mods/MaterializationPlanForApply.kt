package app.jalmetra.mods

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe
import java.io.File

/**
 * Builds the materialization plan for an apply, using the default
 * options of [ModMaterializer.materializationPlan].
 */
suspend fun materializationPlanForApply(
    install: ModInstall,
    recipes: List<ModPlacementRecipe>,
    gameRootDir: File,
    winePrefix: String,
): ModMaterializationPlan {
    // dryRun and reviewedPlan keep materializationPlan's defaults, whereas removal and repair pass
    // dryRun = false.
    return ModMaterializer.materializationPlan(install, recipes, gameRootDir, winePrefix)
}
