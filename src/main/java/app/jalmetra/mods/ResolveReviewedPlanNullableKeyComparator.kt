package app.jalmetra.mods

/** Orders by normalized target key, treating a missing key as empty. */
class ResolveReviewedPlanNullableKeyComparator : Comparator<PlannedModFile> {
    /**
     * A null key ties with an empty key and sorts before every non-empty key.
     */
    override fun compare(a: PlannedModFile, b: PlannedModFile): Int =
        compareValues(a.normalizedTargetKey.orEmpty(), b.normalizedTargetKey.orEmpty())
}
