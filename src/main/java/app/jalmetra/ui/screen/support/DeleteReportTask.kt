/*
 * Hands the given report location to DebugReportUtils for deletion.
 */
package app.jalmetra.ui.screen.support

import app.jalmetra.utils.DebugReportUtils

import java.io.File

internal fun deleteReportTask(dir: File) {
        DebugReportUtils.deleteReport(dir)
    }
