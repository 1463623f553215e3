package app.jalmetra.ui

import android.content.Context
import app.jalmetra.ui.component.dialog.state.DebugReportDialogState
import app.jalmetra.ui.screen.support.SupportAppliedRun
import app.jalmetra.utils.DebugReportUtils
import org.json.JSONObject
import java.io.File

/**
 * After the Discord relay succeeds: drop the local tree and record the run as reported.
 */
internal fun finishDiscordReport(
    dir: File,
    context: Context,
    current: DebugReportDialogState,
    header: JSONObject?,
) {
    // The caller supplies the header because it cannot be read from dir once deleteReport runs; a
    // null header passes through.
    DebugReportUtils.deleteReport(dir)
    SupportAppliedRun.recordReportedRun(context, current.appId, header)
}
