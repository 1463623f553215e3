/*
 * Puts complete plans ahead, the highest scores next, and breaks score ties by ascending id.
 */
package app.jalmetra.mods

private val AUTOMATIC_PLAN_COMPARATOR = compareByDescending<AutomaticPlacementCandidate> {
    it.plan.isComplete()
}.thenByDescending {
    it.score
}.thenBy {
    it.id
}
