package app.jalmetra.ui.screen.support

import app.jalmetra.R
import app.jalmetra.api.SupportApi
import app.jalmetra.utils.DebugRunParams
import app.jalmetra.utils.DebugRunParamsHolder

/** Sends a fix request; when a run is started, arms a debug run for [targetAppId] and hands it to [onStartDebugRun]. */
internal suspend fun requestFix(
    conversationId: String,
    viewModel: SupportViewModel,
    targetAppId: String,
    onStartDebugRun: (String) -> Unit,
    fixQuotaFallback: String,
    context: android.content.Context,
    fixFailedText: String,
    fixRequestOpen: androidx.compose.runtime.MutableState<Boolean>,
    fixRequestBusy: androidx.compose.runtime.MutableState<Boolean>,
    fixRequestError: androidx.compose.runtime.MutableState<String?>,
    upgradeReason: androidx.compose.runtime.MutableState<String?>,
) {
    val result = SupportApi.fixRequest(conversationId)
    when (result) {
        is SupportApi.FixRequestResult.Started -> {
            fixRequestOpen.value = false
            if (result.prompted) {
                // Prompted instead of started: reload the conversation and stop here.
                fixRequestBusy.value = false
                viewModel.refreshConversation()
                // Returning here skips the busy reset at the end, which is why busy is cleared
                // explicitly above.
                return
            }
            // Arm a CPU debug run for the target app and hand the user straight to it.
            DebugRunParamsHolder.set(
                targetAppId,
                DebugRunParams(captures = setOf("cpu")),
            )
            SupportSession.startedRunFrom(targetAppId, conversationId)
            onStartDebugRun(targetAppId)
        }

        is SupportApi.FixRequestResult.Quota -> {
            // Precedence is the server message, then the reset-date text, then fixQuotaFallback.
            fixRequestError.value =
                result.message
                    ?: result.resetsAt?.let { context.getString(R.string.support_fix_quota_resets, fixResetDate(it)) }
                    ?: fixQuotaFallback
        }

        // fixRequestOpen is left unchanged here, unlike the Started and UpgradeRequired branches.
        SupportApi.FixRequestResult.InProgress -> fixRequestError.value =
            context.getString(R.string.support_fix_request_in_progress)

        SupportApi.FixRequestResult.UpgradeRequired -> {
            fixRequestOpen.value = false
            upgradeReason.value = "fix_upgrade"
        }

        is SupportApi.FixRequestResult.Failed -> fixRequestError.value = fixFailedText
    }
    // Every branch reaches this except the prompted Started case, which has already returned.
    fixRequestBusy.value = false
}
