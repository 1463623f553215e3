/*
 * Reads a report's header as a JSONObject via DebugReportUtils.readHeader.
 */
package app.jalmetra.ui.screen.support

import app.jalmetra.utils.DebugReportUtils

import java.io.File

import org.json.JSONObject

internal fun readReportHeaderTask(dir: File): JSONObject {
        return DebugReportUtils.readHeader(dir)
    }
