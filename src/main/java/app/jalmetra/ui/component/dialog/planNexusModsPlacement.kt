/*
 * Runs the automatic placement planner on an archive's entries and chosen options, then stamps the
 * user's risky-root approval onto every candidate plan and onto the recommended plan.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.LibraryItem
import app.jalmetra.mods.AutomaticPlacementContext
import app.jalmetra.mods.AutomaticPlacementPlanner
import app.jalmetra.mods.AutomaticPlacementResult
import app.jalmetra.mods.ModArchiveEntry

internal fun planNexusModsPlacement(
    selectedItem: LibraryItem,
    entries: List<ModArchiveEntry>,
    optionSelections: Map<String, String>,
    context: AutomaticPlacementContext?,
    riskyApproved: Boolean,
): AutomaticPlacementResult {
    val result = AutomaticPlacementPlanner.plan(
        selectedItem.name,
        entries,
        optionSelections,
        context,
    )
    // The recommended plan is copied separately from the candidates, so it has to be updated on
    // its own; a null recommendation stays null.
    return result.copy(
        candidates = result.candidates.map { candidate ->
            candidate.copy(
                plan = candidate.plan.withRiskyRootApproval(riskyApproved)
            )
        },
        recommended = result.recommended?.let { recommended ->
            recommended.copy(
                plan = recommended.plan.withRiskyRootApproval(riskyApproved)
            )
        }
    )
}
