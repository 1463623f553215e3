package app.jalmetra.ui

import app.jalmetra.ui.component.dialog.state.DebugReportDialogState
import app.jalmetra.utils.DebugReportUtils
import org.json.JSONObject
import java.io.File

/**
 * Persist the user's text, then read the header, returning null on failure.
 */
internal fun writeDiscordHeader(dir: File, current: DebugReportDialogState): JSONObject? =
    if (DebugReportUtils.writeIssueText(dir, current.issueText)) {
        // Read only after the issue text was written; a failed write returns null without reading.
        DebugReportUtils.readHeader(dir)
    } else {
        null
    }
