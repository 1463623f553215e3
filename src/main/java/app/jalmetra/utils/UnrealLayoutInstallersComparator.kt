/*
 * Orders files by lowercased name, so differences in case never change the order.
 */
package app.jalmetra.utils

import java.io.File
import java.util.Comparator
import kotlin.comparisons.compareValues

private class UnrealLayoutInstallersComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
