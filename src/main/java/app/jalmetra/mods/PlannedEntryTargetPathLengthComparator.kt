/*
 * Orders planned entries by descending absolute target path length, so nested targets sort ahead
 * of their parents.
 */
package app.jalmetra.mods

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class PlannedEntryTargetPathLengthComparator : Comparator<ModPlannedEntry> {
    override fun compare(a: ModPlannedEntry, b: ModPlannedEntry): Int =
        compareValues(b.target.absolutePath.length, a.target.absolutePath.length)
}
