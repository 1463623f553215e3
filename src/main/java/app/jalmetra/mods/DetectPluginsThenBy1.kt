/*
 * Breaks ties of a wrapped BethesdaPlugin comparator by the plugin type rank of each plugin's
 * fileName.
 */
package app.jalmetra.mods

import kotlin.comparisons.compareValues

class DetectPluginsThenBy1(private val thenByComparator: Comparator<BethesdaPlugin>) :
    Comparator<BethesdaPlugin> {
    override fun compare(a: BethesdaPlugin?, b: BethesdaPlugin?): Int {
        var r = thenByComparator.compare(a, b)
        // Ranks are computed only when the wrapped comparator returns zero.
        return if (r == 0) compareValues((a as BethesdaPlugin).let { BethesdaPluginManager.pluginTypeRank(it.fileName) }, (b as BethesdaPlugin).let { BethesdaPluginManager.pluginTypeRank(it.fileName) }) else r
    }
}
