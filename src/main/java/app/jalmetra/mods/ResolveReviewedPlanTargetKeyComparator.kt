/*
 * Orders ModPlannedFile values by their normalized target key in natural order.
 */
package app.jalmetra.mods

class ResolveReviewedPlanTargetKeyComparator : Comparator<ModPlannedFile> {
    override fun compare(a: ModPlannedFile, b: ModPlannedFile): Int = compareValues(a.normalizedTargetKey, b.normalizedTargetKey)
}
