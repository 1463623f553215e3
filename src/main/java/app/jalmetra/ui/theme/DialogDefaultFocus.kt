package app.jalmetra.ui.theme

/** Which button receives initial focus when a dialog opens. */
enum class DialogDefaultFocus {
    Dismiss,
    Confirm,
    /**
     * Neither button receives initial focus.
     */
    None,
}
