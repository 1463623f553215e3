package app.jalmetra.ui

import android.content.Context
import app.jalmetra.ui.component.dialog.state.DebugReportDialogState
import app.jalmetra.ui.screen.support.SupportAppliedRun
import app.jalmetra.utils.DebugReportUtils
import java.io.File

/**
 * After an API submit succeeds: drop the local tree and record the run as reported.
 */
internal fun finishSubmittedReport(
    current: DebugReportDialogState,
    context: Context,
) {
    val dir = File(current.reportDir)
    // Read the header before deleting the directory, since after deleteReport there is nothing
    // left to read.
    val header = DebugReportUtils.readHeader(dir)
    DebugReportUtils.deleteReport(dir)
    SupportAppliedRun.recordReportedRun(context, current.appId, header)
}
