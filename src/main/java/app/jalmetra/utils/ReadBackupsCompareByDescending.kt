package app.jalmetra.utils

import java.util.Comparator

import kotlin.Pair
import kotlin.comparisons.compareValues

// Sort newest first, by `SaveBackup.createdAt`.
fun readBackupsCompareByDescending(): Comparator<Pair<CloudSaveBackupManager.SaveBackup, *>> =
    Comparator { a, b ->
        compareValues(b.first.createdAt, a.first.createdAt)
    }
