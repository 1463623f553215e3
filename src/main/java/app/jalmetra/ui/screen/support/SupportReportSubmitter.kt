package app.jalmetra.ui.screen.support

import android.content.Context
import app.jalmetra.R
import app.jalmetra.api.ApiResult
import app.jalmetra.api.SupportApi
import app.jalmetra.ui.component.dialog.state.DebugReportDialogState
import app.jalmetra.utils.DebugReportUtils
import org.json.JSONObject
import java.io.File

/** Sends a debug report to support; each refusal of the backend is an [Outcome] the caller answers. */
object SupportReportSubmitter {
    sealed class Outcome {
        /** Sent; its conversation is [conversationId]. */
        data class Sent(val conversationId: String) : Outcome()

        /** Support doesn't answer now. */
        data object Unavailable : Outcome()

        data object SignedOut : Outcome()

        /** The account may not send one: [reason] is the backend's (such as `trial_used`). */
        data class Forbidden(val reason: String) : Outcome()

        /** A plan was bought but isn't active yet. */
        data object PlanPending : Outcome()

        /** The plan's fair-use limit of reports is reached. */
        data object LimitReached : Outcome()

        data object RateLimited : Outcome()

        data class Failed(val reason: String) : Outcome()
    }

    suspend fun submit(context: Context, state: DebugReportDialogState): Outcome {
        val dir = File(state.reportDir)
        if (!DebugReportUtils.writeIssueText(dir, state.issueText)) return Outcome.Failed("write")
        return when (val result = SupportApi.submitReport(DebugReportUtils.readHeader(dir), state.issueText, DebugReportUtils.logOf(dir))) {
            is ApiResult.Success -> Outcome.Sent(result.data)
            is ApiResult.NetworkError -> Outcome.Failed("network")
            is ApiResult.HttpError -> {
                val error = runCatching { JSONObject(result.message.orEmpty()).optString("error") }.getOrDefault("")
                when {
                    result.code == 401 -> Outcome.SignedOut
                    result.code == 403 -> Outcome.Forbidden(error.ifEmpty { "required" })
                    result.code == 409 && error == "plan_pending" -> Outcome.PlanPending
                    result.code == 429 && error == "fair_use" -> Outcome.LimitReached
                    result.code == 429 -> Outcome.RateLimited
                    result.code == 503 -> Outcome.Unavailable
                    else -> Outcome.Failed("http_${result.code}")
                }
            }
        }
    }

    fun limitReachedText(context: Context): String = context.getString(R.string.support_problem_limit_reached)
}
