package app.jalmetra.ui.screen.support

import android.content.Context
import org.json.JSONObject

/** The newest run of each game that was reported to support, kept with its header's time. */
object SupportAppliedRun {
    private const val PREFS = "support_reported_runs"

    fun recordReportedRun(context: Context, appId: String, header: JSONObject?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(appId, header?.optLong("createdAt", System.currentTimeMillis()) ?: System.currentTimeMillis())
            .apply()
    }
}
