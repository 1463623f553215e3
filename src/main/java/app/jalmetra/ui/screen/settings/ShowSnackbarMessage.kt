package app.jalmetra.ui.screen.settings

import androidx.compose.material3.SnackbarHostState

/**
 * Shows [msg] in the given snackbar host.
 */
private suspend fun showSnackbarMessage(snackbarHostState: SnackbarHostState, msg: String) {
    // Suspends until the snackbar is dismissed or times out.
    snackbarHostState.showSnackbar(msg)
}
