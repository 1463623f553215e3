/*
 * Sorts incomplete plans before complete ones, then lower scores first, with ties broken by
 * descending id.
 */
package app.jalmetra.mods

private val AUTOMATIC_PLAN_COMPARATOR = compareBy<AutomaticPlacementCandidate> {
    it.plan.isComplete()
}.thenBy {
    it.score
}.thenByDescending {
    it.id
}
