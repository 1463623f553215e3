package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.MutableState
import app.jalmetra.ui.util.SnackbarManager

/**
 * Sets an error message, marks the status as failure, and shows a snackbar notification.
 */
internal suspend fun showErrorStatusA(
    errorMessage: String,
    statusMessage: MutableState<String>,
    isStatusSuccess: MutableState<Boolean>,
) {
    // Set before the snackbar call, so the failure shows whatever that call does.
    statusMessage.value = errorMessage
    isStatusSuccess.value = false
    SnackbarManager.show(errorMessage)
}
