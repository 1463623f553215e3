/*
 * Sorts Bethesda tree nodes in ascending order by normalized key alone, with no tie-breaks.
 */
package app.jalmetra.mods

private val BETHESDA_CANDIDATE_COMPARATOR = compareBy<ArchiveTreeNode> {
    it.normalizedKey
}
