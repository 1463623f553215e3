/*
 * Breaks ties left by a wrapped File comparator using each file name's plugin type rank.
 */
package app.jalmetra.mods

import java.io.File

import kotlin.comparisons.compareValues

class BaseGamePluginsThenBy1(private val thenByComparator: Comparator<File>) : Comparator<File> {
    override fun compare(a: File?, b: File?): Int {
        var r = thenByComparator.compare(a, b)
        // Ranks are computed only on ties.
        return if (r == 0) compareValues(
            BethesdaPluginManager.pluginTypeRank((a as File).name),
            BethesdaPluginManager.pluginTypeRank((b as File).name)
        ) else r
    }
}
