package app.jalmetra.service.download

import android.content.Context

/**
 * After a download is removed, start the next queued download.
 */
private fun resumeAfterRemoveDownload(context: Context) {
    // Passes the application context rather than the caller's context, which may be short-lived.
    GameDownloadService.resumeNextDownload(context.applicationContext)
}
