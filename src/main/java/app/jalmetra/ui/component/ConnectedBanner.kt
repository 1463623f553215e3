/*
 * Renders ConnectionStatusBanner in its connected state with no message, attempt count zero and
 * empty callbacks, so none of its actions do anything.
 */
package app.jalmetra.ui.component

import androidx.compose.runtime.Composable
import app.jalmetra.ui.enums.ConnectionState

@Composable
fun ConnectedBanner() {
    ConnectionStatusBanner(
        connectionState = ConnectionState.CONNECTED,
        connectionMessage = null,
        reconnectAttempt = 0,
        onRetry = {},
        onContinue = {},
        onDismissError = {},
    )
}
