/*
 * Orders planned files by a supplied primary comparator and consults the source relative path only
 * when that comparator returns zero.
 */
package app.jalmetra.mods

/** Tiebreaks [comparator] by the source relative path, case-insensitive. */
class MaterializationPlanPathComparator(
    private val comparator: Comparator<ModPlannedFile>,
) : Comparator<ModPlannedFile> {
    override fun compare(a: ModPlannedFile, b: ModPlannedFile): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        // Lowercasing makes "Data/A.esp" and "data/a.esp" tie here, so the result is 0 and the
        // sort keeps both in any order.
        return compareValues(a.sourceRelativePath.lowercase(), b.sourceRelativePath.lowercase())
    }
}
