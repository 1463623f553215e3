/*
 * Pairs a ModPlacementPreset with the recipe drafts offered for it.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.mods.ModPlacementPreset

data class PlacementPresetOption(
    val preset: ModPlacementPreset,
    val drafts: List<RecipeDraft>,
)
