/*
 * Pairs an install id with its recipe drafts and a ModInstallPlan.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.mods.ModInstallPlan

internal data class PlacementPlanPreview(
    val installId: String,
    val drafts: List<RecipeDraft>,
    val plan: ModInstallPlan,
)
