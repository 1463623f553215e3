/*
 * Breaks ties of a wrapped File comparator by file name, ignoring case.
 */
package app.jalmetra.mods

import java.io.File

import kotlin.comparisons.compareValues

class BaseGamePluginsThenBy2(private val thenByComparator: Comparator<File>) :
    Comparator<File> {
    override fun compare(a: File?, b: File?): Int {
        var r = thenByComparator.compare(a, b)
        // Lowercasing makes "A.esp" and "a.esp" compare equal.
        return if (r == 0) compareValues(
            (a as File).name.lowercase(),
            (b as File).name.lowercase()
        ) else r
    }
}
