/*
 * Lowercasing with a fixed locale keeps the order the same on every device locale. Paths that
 * differ only in case compare equal, so they have no set order between them.
 */
package app.jalmetra.mods

import java.util.Locale

/** Orders source entries by relative path, lowercased with [Locale.US]. */
internal class LocalModImporterCopyContentSnapshotComparator : Comparator<LocalModImporter.SourceEntry> {
    override fun compare(left: LocalModImporter.SourceEntry, right: LocalModImporter.SourceEntry): Int {
        val leftPath = left.relativePath.lowercase(Locale.US)
        val rightPath = right.relativePath.lowercase(Locale.US)
        return compareValues(leftPath, rightPath)
    }
}
