/*
 * Orders files by name, ignoring case, by lowercasing both names before comparing.
 */
package app.jalmetra.mods

import java.io.File
import java.util.Comparator
import kotlin.comparisons.compareValues

private class SourcePluginSidecarsComparator :
    Comparator<File> {
        override fun compare(a: File, b: File): Int = compareValues(a.name.lowercase(), b.name.lowercase())
    }
