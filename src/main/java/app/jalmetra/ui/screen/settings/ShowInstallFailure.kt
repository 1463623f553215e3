/*
 * Reports an install failure by setting the status message, marking it unsuccessful, and showing
 * the same text in a snackbar.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.MutableState
import app.jalmetra.ui.util.SnackbarManager

internal suspend fun showInstallFailure(
    errorMessage: String,
    statusMessage: MutableState<String>,
    isStatusSuccess: MutableState<Boolean>,
) {
    statusMessage.value = errorMessage
    isStatusSuccess.value = false
    SnackbarManager.show(errorMessage)
}
