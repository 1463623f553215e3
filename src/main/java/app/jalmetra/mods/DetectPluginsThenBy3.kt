/*
 * Breaks ties of a wrapped BethesdaPlugin comparator by fileName, compared case-insensitively.
 */
package app.jalmetra.mods

import kotlin.comparisons.compareValues

class DetectPluginsThenBy3(private val thenByComparator: Comparator<BethesdaPlugin>) :
    Comparator<BethesdaPlugin> {
    override fun compare(a: BethesdaPlugin?, b: BethesdaPlugin?): Int {
        var r = thenByComparator.compare(a, b)
        // Names differing only in case, such as "Foo.esm" and "foo.esm", still compare as zero.
        return if (r == 0) compareValues(
            (a as BethesdaPlugin).fileName.lowercase(),
            (b as BethesdaPlugin).fileName.lowercase()
        ) else r
    }
}
