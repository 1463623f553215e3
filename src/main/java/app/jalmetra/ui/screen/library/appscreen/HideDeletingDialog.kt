package app.jalmetra.ui.screen.library.appscreen

/**
 * Hide the shared deleting-progress dialog.
 */
internal fun hideDeletingDialog() {
    // This is set on CustomGameAppScreen itself, not on an instance, so the flag is shared.
    CustomGameAppScreen.setShowDeletingDialog(false)
}
