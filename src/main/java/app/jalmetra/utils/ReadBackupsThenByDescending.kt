package app.jalmetra.utils

import java.util.Comparator

import kotlin.Pair
import kotlin.comparisons.compareValues

// Tie-break on file name, also descending, so backups with the same
// createdAt still sort deterministically.
fun Comparator<Pair<CloudSaveBackupManager.SaveBackup, *>>.readBackupsThenByDescending():
    Comparator<Pair<CloudSaveBackupManager.SaveBackup, *>> {
    // Captured so the returned lambda calls the earlier comparator, not itself.
    val thisThenByDescending = this
    return Comparator { a, b ->
        val previousCompare = thisThenByDescending.compare(a, b)
        if (previousCompare != 0) {
            previousCompare
        } else {
            // b before a reverses the order, so a name "save_b" sorts ahead of "save_a".
            compareValues(b.first.file.name, a.first.file.name)
        }
    }
}
