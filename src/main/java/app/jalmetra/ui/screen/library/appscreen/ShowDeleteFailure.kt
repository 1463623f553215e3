package app.jalmetra.ui.screen.library.appscreen

import app.jalmetra.ui.util.SnackbarManager

/**
 * Show a failure snackbar when deletion throws unexpectedly.
 */
internal fun showDeleteFailure(e: Exception) {
    // A null message is rendered as the text "null".
    SnackbarManager.show("Failed to delete game: ${e.message}")
}
