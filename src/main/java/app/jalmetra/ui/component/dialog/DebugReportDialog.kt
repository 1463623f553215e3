package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import app.jalmetra.R
import app.jalmetra.billing.Membership
import app.jalmetra.ui.component.BenefitRow
import app.jalmetra.ui.component.dialog.state.DebugReportDialogState
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.ThemedDialogSurface

// Whether the in-app debug AI should be used instead of posting to Discord. It needs the
// app-chat flag, Discord not be forced, and either the editor signed in or not on Discord
// (guest).
internal fun debugReportUsesApp(
    appChatEnabled: Boolean,
    accountSignedIn: Boolean,
    hasDiscordToken: Boolean,
    useDiscord: Boolean,
): Boolean = appChatEnabled && !useDiscord && (accountSignedIn || !hasDiscordToken)

@Composable
@Suppress("LongParameterList")
fun DebugReportDialog(
    state: DebugReportDialogState,
    hasDiscordToken: Boolean,
    /** True when the in-app (AI) debug-report path is on. */
    appChatEnabled: Boolean,
    /** True when the editor is signed in to the app (the guest case otherwise). */
    accountSignedIn: Boolean,
    /** The user's choice to post to Discord despite the in-app path being available. */
    useDiscord: Boolean,
    sendProgress: Float?,
    onStateChange: (DebugReportDialogState) -> Unit,
    onSend: () -> Unit,
    onShare: () -> Unit,
    onConnectDiscord: () -> Unit,
    /** Called when the user chooses to sign in to use the in-app assistant. */
    onSignInForApp: () -> Unit,
    /** Users who would rather post this to a Discord thread toggle it here. */
    onUseDiscordChange: (Boolean) -> Unit,
    onOpenThread: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Nothing is composed while hidden, so no dialog window exists and onDismiss cannot fire;
    // hiding and showing go through state.
    if (!state.visible) return

    // The current input mode is handed to the dialog content.
    val inputModeManager = LocalInputModeManager.current

    // decorFitsSystemWindows is off so Compose receives the window insets, which imePadding on the
    // surface needs to lift the dialog above the keyboard.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            // Block dismissing while the report is sending.
            dismissOnBackPress = state.phase != "sending",
            dismissOnClickOutside = state.phase != "sending",
            decorFitsSystemWindows = false,
        ),
    ) {
        // imePadding comes before the size modifiers so the keyboard inset is taken out of the
        // space the surface measures in; wrapContentHeight sizes it to its content.
        ThemedDialogSurface(
            modifier = Modifier
                .imePadding()
                .fillMaxWidth()
                .wrapContentHeight(),
            shape = RoundedCornerShape(20.dp),
            color = PluviaTheme.colors.surfaceElevated,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ) {
            // The routing flags and sendProgress are passed on unchanged; this dialog makes no
            // routing decision itself.
            DebugReportDialogContent(
                state = state,
                sendProgress = sendProgress,
                appChatEnabled = appChatEnabled,
                accountSignedIn = accountSignedIn,
                hasDiscordToken = hasDiscordToken,
                useDiscord = useDiscord,
                onDismiss = onDismiss,
                onOpenThread = onOpenThread,
                onShare = onShare,
                onSend = onSend,
                inputModeManager = inputModeManager,
                onStateChange = onStateChange,
                onConnectDiscord = onConnectDiscord,
                onUseDiscordChange = onUseDiscordChange,
                onSignInForApp = onSignInForApp,
            )
        }
    }
}

@Composable
@Suppress("LongParameterList")
fun DebugReportSignInHero() {
    androidx.compose.foundation.layout.Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(
            12.dp,
        ),
    ) {
        app.jalmetra.ui.component.HeroBadge(
            icon = androidx.compose.material.icons.Icons.Filled.SmartToy,
            tint = PluviaTheme.colors.accentCyan,
        )
        // The weight gives the text whatever width the badge leaves, so a long string wraps
        // instead of pushing the badge out.
        androidx.compose.material3.Text(
            text = androidx.compose.ui.res.stringResource(R.string.debug_signin_answer_in_app),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleSmall,
        )
    }
}

@Composable
@Suppress("LongParameterList")
fun DebugReportSignInBenefits() {
    // The "first one's free" row only shows while the AI trial is offered.
    if (Membership.aiTrialOffered()) {
        BenefitRow(
            text = androidx.compose.ui.res.stringResource(R.string.debug_signin_first_free),
            icon = androidx.compose.material.icons.Icons.Rounded.AutoAwesome,
            iconTint = PluviaTheme.colors.accentWarning,
            compact = true,
        )
    }
    // This row shows in every case, so the list is never empty.
    BenefitRow(
        text = androidx.compose.ui.res.stringResource(R.string.debug_signin_about_a_minute),
        icon = androidx.compose.material.icons.Icons.Filled.HourglassTop,
        iconTint = PluviaTheme.colors.accentSuccess,
        compact = true,
    )
}
