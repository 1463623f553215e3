/*
 * Example: complete plans scoring 9 and 7 come out as 9, then 7; equal scores put the smaller id
 * first.
 */
package app.jalmetra.mods

private val AUTOMATIC_PLAN_COMPARATOR = compareByDescending<AutomaticPlacementCandidate> {
    it.plan.isComplete()
}.thenByDescending {
    it.score
}.thenBy {
    it.id
}
