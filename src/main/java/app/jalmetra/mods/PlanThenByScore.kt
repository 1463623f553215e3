/*
 * Since false sorts before true, incomplete plans lead, followed by the lowest score, then the
 * highest id.
 */
package app.jalmetra.mods

private val AUTOMATIC_PLAN_COMPARATOR = compareBy<AutomaticPlacementCandidate> {
    it.plan.isComplete()
}.thenBy {
    it.score
}.thenByDescending {
    it.id
}
