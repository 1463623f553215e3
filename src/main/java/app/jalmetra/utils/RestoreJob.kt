package app.jalmetra.utils

import android.content.Context

import java.util.concurrent.CancellationException

import timber.log.Timber

// Restore one backup ZIP. Any failure is logged and reported as false
// instead of propagating to the caller.
suspend fun restoreJob(
    context: Context,
    backup: CloudSaveBackupManager.SaveBackup,
): Boolean = try {
    // Its Boolean passes through unchanged; only a thrown Exception becomes false.
    CloudSaveBackupManager.restoreLocked(context, backup)
} catch (ce: CancellationException) {
    // Don't swallow cooperative cancellation.
    throw ce
} catch (e: Exception) {
    // Logged under one tag so failed restores can be filtered.
    Timber.tag("SaveBackups").w(e, "Save restore failed for ${backup.provider}/${backup.gameId} from ${backup.file.name}")
    false
}
