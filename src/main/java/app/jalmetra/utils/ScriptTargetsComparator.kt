/*
 * Orders files by their exact name, so the comparison is case-sensitive.
 */
package app.jalmetra.utils

import java.io.File
import java.util.Comparator
import kotlin.comparisons.compareValues

private class ScriptTargetsComparator : Comparator<File> {
    override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
