package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.ui.component.dialog.state.DebugReportDialogState
import app.jalmetra.utils.DebugReportUtils
import java.io.File

/**
 * The debug report's steps: writing what went wrong (sent to the in-app assistant, or to a Discord
 * thread when [debugReportUsesApp] says so), sending, a failed send, and the posted thread.
 */
@Composable
@Suppress("LongParameterList", "UNUSED_PARAMETER")
fun DebugReportDialogContent(
    state: DebugReportDialogState,
    sendProgress: Float?,
    appChatEnabled: Boolean,
    accountSignedIn: Boolean,
    hasDiscordToken: Boolean,
    useDiscord: Boolean,
    onDismiss: () -> Unit,
    onOpenThread: () -> Unit,
    onShare: () -> Unit,
    onSend: () -> Unit,
    inputModeManager: InputModeManager,
    onStateChange: (DebugReportDialogState) -> Unit,
    onConnectDiscord: () -> Unit,
    onUseDiscordChange: (Boolean) -> Unit,
    onSignInForApp: () -> Unit,
) {
    val usesApp = debugReportUsesApp(appChatEnabled, accountSignedIn, hasDiscordToken, useDiscord)
    Column(
        Modifier.padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.debug_report_title), style = MaterialTheme.typography.titleLarge)
        when (state.phase) {
            "sending" -> {
                Text(stringResource(R.string.debug_report_sending))
                if (sendProgress != null) {
                    LinearProgressIndicator(progress = { sendProgress }, modifier = Modifier.fillMaxWidth())
                } else {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
            "error" -> {
                Text(stringResource(R.string.debug_report_failed_title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.debug_report_failed_message))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
                    TextButton(onClick = onShare) { Text(stringResource(R.string.debug_report_share_instead)) }
                    Button(onClick = onSend) { Text(stringResource(R.string.debug_report_retry)) }
                }
            }
            "success" -> {
                Text(stringResource(R.string.debug_report_success_title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.debug_report_success_message))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = onDismiss) { Text(stringResource(R.string.close)) }
                    Button(onClick = onOpenThread) { Text(stringResource(R.string.debug_report_open_discord)) }
                }
            }
            else -> {
                Text(stringResource(R.string.debug_report_summary))
                val hasLog = remember(state.reportDir) { DebugReportUtils.logOf(File(state.reportDir)) != null }
                if (!hasLog) Text(stringResource(R.string.debug_report_no_log), style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = state.issueText,
                    onValueChange = { onStateChange(state.copy(issueText = it)) },
                    label = { Text(stringResource(R.string.debug_report_what_went_wrong)) },
                    minLines = 3,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (usesApp && !accountSignedIn) {
                    DebugReportSignInHero()
                    TextButton(onClick = onSignInForApp) { Text(stringResource(R.string.debug_report_use_app)) }
                }
                if (!usesApp) {
                    if (hasDiscordToken) {
                        Text(stringResource(R.string.debug_report_discord_linked))
                    } else {
                        Text(stringResource(R.string.debug_report_connect_hint))
                        TextButton(onClick = onConnectDiscord) { Text(stringResource(R.string.debug_report_connect_discord)) }
                    }
                }
                if (appChatEnabled) {
                    TextButton(onClick = { onUseDiscordChange(!useDiscord) }) {
                        Text(stringResource(if (useDiscord) R.string.debug_report_use_app else R.string.debug_report_use_discord))
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) }
                    TextButton(onClick = onShare) { Text(stringResource(R.string.debug_report_share_instead)) }
                    Button(onClick = onSend, enabled = state.issueText.isNotBlank() && (usesApp || hasDiscordToken)) {
                        Text(stringResource(R.string.debug_report_send))
                    }
                }
            }
        }
    }
}
