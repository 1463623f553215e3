/*
 * Fetches the newest debug report for appId from DebugReportUtils; the result may be null.
 */
package app.jalmetra.ui.screen.support

import android.content.Context

import app.jalmetra.utils.DebugReportUtils

import java.io.File

internal fun newestReportTask(appContext: Context, appId: String): File? {
        return DebugReportUtils.newestReport(appContext, appId)
    }
