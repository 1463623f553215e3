/*
 * Asks ModMaterializer for a mod install's materialization plan and returns only its reviewed
 * plan.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.mods.ModMaterializer
import java.io.File

/**
 * runCatching turns any exception thrown while building the plan into null, so callers cannot tell
 * a failure from an absent plan.
 */
internal suspend fun previewPlan(
    install: ModInstall,
    recipes: List<ModPlacementRecipe>,
    gameRootDir: File,
    winePrefix: String?,
): ModInstallPlan? = runCatching {
    ModMaterializer.materializationPlan(install, recipes, gameRootDir, winePrefix, false).reviewedPlan
}.getOrNull()
