/*
 * Ascending order: incomplete plans come before complete ones because false sorts before true,
 * then the lowest score, with ties going to the larger id.
 */
package app.jalmetra.mods

private val AUTOMATIC_PLAN_COMPARATOR = compareBy<AutomaticPlacementCandidate> {
    it.plan.isComplete()
}.thenBy {
    it.score
}.thenByDescending {
    it.id
}
