package app.jalmetra.mods

/**
 * Orders Bethesda root candidates by descendant file count, then normalized key,
 * then by path depth with deeper paths first.
 */
private val BETHESDA_CANDIDATE_COMPARATOR: Comparator<ArchiveTreeNode> = compareBy<ArchiveTreeNode> {
    // For equal counts and keys, "a/b/c" (2 slashes) sorts before "a/b" (1 slash).
    it.descendantFileCount
}.thenBy { it.normalizedKey }
    .thenByDescending { it.displayPath.count { ch -> ch == '/' } }
