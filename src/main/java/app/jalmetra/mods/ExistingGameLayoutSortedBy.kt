/*
 * Orders existing game layout nodes in ascending order by normalized key, with no further
 * tie-breaks.
 */
package app.jalmetra.mods

private val EXISTING_GAME_LAYOUT_COMPARATOR = compareBy<ArchiveTreeNode> {
    it.normalizedKey
}
