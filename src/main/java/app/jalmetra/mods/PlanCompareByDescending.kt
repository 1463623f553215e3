/*
 * Complete plans come first, then the highest score; equal scores fall back to ascending id.
 */
package app.jalmetra.mods

private val AUTOMATIC_PLAN_COMPARATOR = compareByDescending<AutomaticPlacementCandidate> {
    it.plan.isComplete()
}.thenByDescending {
    it.score
}.thenBy {
    it.id
}
