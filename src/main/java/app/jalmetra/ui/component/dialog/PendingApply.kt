/*
 * Bundles a mod install awaiting apply with its placement recipes, its conflicts and an optional
 * reviewed plan, which defaults to null.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModPlacementRecipe
import app.jalmetra.mods.ModInstallPlan
import app.jalmetra.mods.ModPlacementConflict

data class PendingApply(
    val install: ModInstall,
    val recipes: List<ModPlacementRecipe>,
    val conflicts: List<ModPlacementConflict>,
    val reviewedPlan: ModInstallPlan? = null,
)
