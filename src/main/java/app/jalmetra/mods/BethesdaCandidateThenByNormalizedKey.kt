/*
 * Example: two nodes with five files each and equal keys sort as "a/b/c" before "a/b", because the
 * deeper path comes first.
 */
package app.jalmetra.mods

private val BETHESDA_CANDIDATE_COMPARATOR = compareBy<ArchiveTreeNode> {
    it.descendantFileCount
}.thenBy { it.normalizedKey }
    .thenByDescending { it.displayPath.count { ch -> ch == '/' } }
