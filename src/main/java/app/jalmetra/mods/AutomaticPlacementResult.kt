/*
 * Carries the candidates, a recommended pick that is null when there is none, and option groups
 * that default to empty.
 */
package app.jalmetra.mods

internal data class AutomaticPlacementResult(
    val candidates: List<AutomaticPlacementCandidate>,
    val recommended: AutomaticPlacementCandidate?,
    val optionGroups: List<GenericOptionGroup> = emptyList(),
)
