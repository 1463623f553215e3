/*
 * Extends another comparator of planned files and breaks its ties by source relative path,
 * compared case-insensitively.
 */
package app.jalmetra.mods

import java.util.Comparator
import java.util.Locale

import kotlin.comparisons.compareValues

internal class SourceRelativePathComparator(
    private val previous: Comparator<ModPlannedFile>,
) : Comparator<ModPlannedFile> {
    override fun compare(a: ModPlannedFile, b: ModPlannedFile): Int {
        val previousResult = previous.compare(a, b)
        return if (previousResult != 0) {
            previousResult
        } else {
            // Lowercasing with Locale.ROOT keeps the order independent of the device locale, so
            // "Data/a" and "data/A" compare equal.
            compareValues(
                a.sourceRelativePath.lowercase(Locale.ROOT),
                b.sourceRelativePath.lowercase(Locale.ROOT),
            )
        }
    }
}
