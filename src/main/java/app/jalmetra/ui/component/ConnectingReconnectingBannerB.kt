/*
 * Renders the same connecting banner as ConnectingReconnectingBannerA but at attempt number 3; all
 * callbacks are empty, so buttons do nothing.
 */
package app.jalmetra.ui.component

import androidx.compose.runtime.Composable
import app.jalmetra.ui.enums.ConnectionState

@Composable
fun ConnectingReconnectingBannerB() {
    ConnectionStatusBanner(
        connectionState = ConnectionState.CONNECTING,
        connectionMessage = "Reconnecting to Steam...",
        reconnectAttempt = 3,
        onRetry = {},
        onContinue = {},
        onDismissError = {},
    )
}
