/*
 * Sends a debug report through the support API and turns each submitter outcome into UI state
 * changes. On success it logs analytics, deletes the local report and records the run on the IO
 * dispatcher, hides the dialog, turns off keep-alive, passes the conversation id to the support
 * session and opens the support screen. An unavailable service falls back to the Discord relay
 * when a relay token is present. Sign-in, permission, plan and fair-use outcomes reopen the dialog
 * at its compose step with a prompt or snackbar, while rate limits and other failures only set the
 * error key.
 */
package app.jalmetra.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.service.SteamService
import app.jalmetra.ui.component.dialog.state.DebugReportDialogState
import app.jalmetra.ui.screen.PluviaScreen
import app.jalmetra.ui.screen.support.SupportReportSubmitter
import app.jalmetra.ui.screen.support.SupportSession
import app.jalmetra.ui.util.SnackbarManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Submit the debug report through the support API and handle each outcome.
 */
internal suspend fun submitDebugReport(
    context: Context,
    current: DebugReportDialogState,
    navController: NavHostController,
    launchDiscordRelay: () -> Unit,
    debugReportState: MutableState<DebugReportDialogState>,
    debugAccountPrompt: MutableState<String?>,
) {
    // Reopen the dialog in its compose step
    val recomposeAndNotify = {
        debugReportState.value = debugReportState.value.copy(visible = true, errorKey = "compose")
    }
    val outcome = SupportReportSubmitter.submit(context, current)
    when (outcome) {
        is SupportReportSubmitter.Outcome.Sent -> {
            trackAiDebug("ai_debug_report_result", mapOf("result" to "success", "path" to "app"))
            // The report is deleted and recorded before the dialog hides or navigation starts, so
            // the run is marked reported before the user leaves.
            withContext(Dispatchers.IO) {
                finishSubmittedReport(current, context)
            }
            debugReportState.value = debugReportState.value.copy(visible = false)
            SteamService.setKeepAlive(false)
            // Set before navigating so the id is already in place when the support route opens.
            SupportSession.pendingConversationId.value = outcome.conversationId
            navController.navigate(PluviaScreen.Support.route) { launchSingleTop = true }
        }
        SupportReportSubmitter.Outcome.Unavailable -> {
            // Without a relay token there is no fallback, so the user is returned to editing.
            if (PrefManager.discordRelayTokenPresent.value) {
                launchDiscordRelay()
            } else {
                recomposeAndNotify()
            }
        }
        SupportReportSubmitter.Outcome.SignedOut -> {
            recomposeAndNotify()
            debugAccountPrompt.value = "sign_in"
        }
        is SupportReportSubmitter.Outcome.Forbidden -> {
            trackAiDebug(
                "ai_debug_report_result",
                mapOf("result" to "forbidden", "reason" to outcome.reason, "path" to "app"),
            )
            recomposeAndNotify()
            // The prompt takes the server's reason, where the signed-out case uses the fixed key
            // sign_in.
            debugAccountPrompt.value = outcome.reason
        }
        SupportReportSubmitter.Outcome.PlanPending -> {
            recomposeAndNotify()
            SnackbarManager.show(context.getString(R.string.support_plan_pending))
        }
        SupportReportSubmitter.Outcome.LimitReached -> {
            trackAiDebug(
                "ai_debug_report_result",
                mapOf("result" to "failure", "reason" to "fair_use", "path" to "app"),
            )
            recomposeAndNotify()
            SnackbarManager.show(SupportReportSubmitter.limitReachedText(context))
        }
        SupportReportSubmitter.Outcome.RateLimited -> {
            trackAiDebug(
                "ai_debug_report_result",
                mapOf("result" to "failure", "reason" to "rate_limited", "path" to "app"),
            )
            // Only the error key changes, so visibility stays as it was.
            debugReportState.value = debugReportState.value.copy(errorKey = "error")
            SnackbarManager.show(context.getString(R.string.support_problem_rate_limited))
        }
        is SupportReportSubmitter.Outcome.Failed -> {
            trackAiDebug(
                "ai_debug_report_result",
                mapOf("result" to "failure", "reason" to outcome.reason, "path" to "app"),
            )
            debugReportState.value = debugReportState.value.copy(errorKey = "error")
        }
    }
}
