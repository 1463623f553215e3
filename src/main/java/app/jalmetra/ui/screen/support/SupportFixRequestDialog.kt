/*
 * Builds the fix-request confirmation on top of SupportConfirmDialog, passing a title, a run
 * label, both callbacks and a run flag. Its body stacks up to three texts with equal bottom
 * padding: the fixed message, an optional quota line, and an optional error in the warning colour.
 */
package app.jalmetra.ui.screen.support

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.jalmetra.R
import app.jalmetra.api.SupportApi
import app.jalmetra.ui.theme.PluviaTheme

/**
 * Asks for confirmation before running a fix. Running is disabled while busy or after an error.
 */
@Composable
fun SupportFixRequestDialog(
    // Quota to show; nothing is shown when null or without a limit.
    fixes: SupportApi.Fixes?,
    busy: Boolean,
    error: String?,
    onRun: () -> Unit,
    onDismiss: () -> Unit,
) {
    // canRun is false when busy or when any error is present, so an error blocks running even
    // while idle.
    SupportConfirmDialog(
        title = stringResource(R.string.support_fix_request_title),
        runLabel = stringResource(R.string.support_fix_request_run),
        onRun = onRun,
        onDismiss = onDismiss,
        canRun = !busy && error == null,
    ) {
        Text(
            stringResource(R.string.support_fix_request_message),
            modifier = Modifier.padding(bottom = 8.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
        // A quota with limit 0 or less is treated as having no limit and shows no line.
        if (fixes != null && fixes.limit > 0) {
            // When resetsAt is set, the string that includes the reset date from fixResetDate is
            // used. Otherwise it falls back to the plain one. Example: left 2, limit 5, no
            // resetsAt gives support_fix_request_left filled with 2 and 5.
            val resetText = fixes.resetsAt?.let { instant ->
                stringResource(R.string.support_fix_request_left_resets, fixes.left, fixes.limit, fixResetDate(instant))
            } ?: stringResource(R.string.support_fix_request_left, fixes.left, fixes.limit)
            Text(
                resetText,
                modifier = Modifier.padding(bottom = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The error text comes after the quota line and is tinted with accentWarning.
        if (error != null) {
            Text(
                error,
                modifier = Modifier.padding(bottom = 8.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = PluviaTheme.colors.accentWarning,
            )
        }
    }
}
