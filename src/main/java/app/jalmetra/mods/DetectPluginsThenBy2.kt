/*
 * Breaks ties of a wrapped BethesdaPlugin comparator by ascending priority value.
 */
package app.jalmetra.mods

import kotlin.comparisons.compareValues

class DetectPluginsThenBy2(private val thenByComparator: Comparator<BethesdaPlugin>) :
    Comparator<BethesdaPlugin> {
    override fun compare(a: BethesdaPlugin?, b: BethesdaPlugin?): Int {
        var r = thenByComparator.compare(a, b)
        // A nonzero result from the wrapped comparator is returned unchanged, so priority never
        // overrides it.
        return if (r == 0) compareValues(
            (a as BethesdaPlugin).priority,
            (b as BethesdaPlugin).priority
        ) else r
    }
}
