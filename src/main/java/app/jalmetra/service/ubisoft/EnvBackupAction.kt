/*
 * Backs up one directory's listed save files via CloudSaveBackupManager, keyed by "ubisoft" and
 * the app id.
 */
package app.jalmetra.service.ubisoft

import android.content.Context

import app.jalmetra.utils.CloudSaveBackupManager

import java.io.File

private class EnvBackupAction(private val context: Context, private val steamAppId: Int) {
    suspend operator fun invoke(dir: File, files: List<File>) {
        // All files share one root named "saves".
        val roots = listOf(CloudSaveBackupManager.BackupRoot("saves", dir, files))
        CloudSaveBackupManager.backup(context, "ubisoft", steamAppId.toString(), roots)
    }
}
