/*
 * Renders ConnectionStatusBanner in the connecting state with a reconnect message and attempt
 * number 8; every callback is empty, so taps have no effect.
 */
package app.jalmetra.ui.component

import androidx.compose.runtime.Composable
import app.jalmetra.ui.enums.ConnectionState

@Composable
fun ConnectingReconnectingBannerA() {
    ConnectionStatusBanner(
        connectionState = ConnectionState.CONNECTING,
        connectionMessage = "Reconnecting to Steam...",
        reconnectAttempt = 8,
        onRetry = {},
        onContinue = {},
        onDismissError = {},
    )
}
