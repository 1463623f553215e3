package app.jalmetra.ui.component.dialog.state

/**
 * The debug-report dialog: the game it reports ([appId]), the report's folder ([reportDir]) and
 * the user's text. [errorKey] names the step shown: null or "compose" (writing), "sending",
 * "error" (the send failed) or "success" (posted to a Discord thread at [threadUrl]).
 */
data class DebugReportDialogState(
    val visible: Boolean = false,
    val appId: String = "",
    val reportDir: String = "",
    val issueText: String = "",
    val errorKey: String? = null,
    val threadUrl: String? = null,
) {
    val phase: String get() = errorKey ?: "compose"
}
