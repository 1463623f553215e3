/*
 * Puts nodes with the fewest descendant files first; equal counts fall back to the key, then to
 * the deeper path.
 */
package app.jalmetra.mods

private val BETHESDA_CANDIDATE_COMPARATOR = compareBy<ArchiveTreeNode> {
    it.descendantFileCount
}.thenBy { it.normalizedKey }
    .thenByDescending { it.displayPath.count { ch -> ch == '/' } }
