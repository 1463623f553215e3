/*
 * Draws one horizontal status strip for any connection state other than CONNECTED: a small
 * spinner, a message line, two text buttons and, sometimes, a close icon. The caller owns all of
 * the state. It passes in the state, the message and the attempt count, and it receives the three
 * button presses as callbacks, so the banner never changes the connection itself. The two private
 * label composables give Retry and Continue offline the same look: primary colour, semibold,
 * labelMedium.
 */
package app.jalmetra.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.ui.enums.ConnectionState

/**
 * The Steam connection banner. While connecting it shows [connectionMessage] (with the attempt
 * number once it is retrying), Retry and Continue offline, and a close button for a retrying
 * connection; once connected it shows nothing.
 */
@Composable
fun ConnectionStatusBanner(
    connectionState: ConnectionState,
    connectionMessage: String?,
    reconnectAttempt: Int,
    onRetry: () -> Unit,
    onContinue: () -> Unit,
    onDismissError: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning before the Row emits nothing, so a connected state takes no space in the caller's
    // layout.
    if (connectionState == ConnectionState.CONNECTED) return
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The spinner is drawn for every non-connected state, whatever the attempt count is.
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        // listOfNotNull drops a null message, and it drops the attempt text when reconnectAttempt
        // is zero or negative. The join adds a space only when both parts exist: a message with
        // attempt 2 gives the message, a space and the formatted attempt string, while a null
        // message with attempt 0 gives empty text. weight(1f) lets this text take whatever width
        // the buttons leave.
        Text(
            text = listOfNotNull(
                connectionMessage,
                reconnectAttempt.takeIf { it > 0 }?.let { stringResource(R.string.connection_attempt, it) },
            ).joinToString(" "),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.weight(1f),
        )
        RingTextButton(onClick = onRetry) { ConnectionRetryText() }
        RingTextButton(onClick = onContinue) { ContinueOfflineText() }
        // This uses the same reconnectAttempt > 0 test as the attempt text, so the close button
        // appears exactly when an attempt number is shown.
        if (reconnectAttempt > 0) {
            RingIconButton(onClick = onDismissError) { Icon(Icons.Filled.Close, contentDescription = null) }
        }
    }
}

@Composable
private fun RowScope.ConnectionRetryText() {
    Text(
        text = stringResource(R.string.connection_retry),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
private fun RowScope.ContinueOfflineText() {
    Text(
        text = stringResource(R.string.continue_offline),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelMedium,
    )
}
