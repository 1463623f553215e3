/*
 * Downloads and installs an update, showing its progress on the activity's bar.
 */
package app.jalmetra.xupermax

import app.jalmetra.utils.UpdateInfo
import app.jalmetra.utils.UpdateInstaller

internal suspend fun ImportActivity.downloadUpdate(info: UpdateInfo): UpdateInstaller.Result =
    UpdateInstaller.downloadAndInstall(this, info) { progress ->
        runOnUiThread {
            // Scales progress by 100, so 0.5 shows 50; skipped once the activity is closing.
            if (!isDestroyed && !isFinishing) progressBar.progress = (progress * 100).toInt()
        }
    }
