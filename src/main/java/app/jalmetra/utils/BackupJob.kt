package app.jalmetra.utils

import android.content.Context

// Runs a backup of the given roots, leaving the last backupLocked
// parameter at its default.
suspend fun backupJob(
    context: Context,
    provider: String,
    gameId: String,
    roots: List<CloudSaveBackupManager.BackupRoot>,
    kind: CloudSaveBackupManager.Kind,
): CloudSaveBackupManager.Outcome =
    CloudSaveBackupManager.backupLocked(context, provider, gameId, roots, kind)
