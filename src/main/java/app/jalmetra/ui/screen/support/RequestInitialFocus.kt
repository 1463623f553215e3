package app.jalmetra.ui.screen.support

import androidx.compose.ui.focus.FocusRequester

import app.jalmetra.ui.component.requestFocusAfterLayout

/**
 * Pins the initial keyboard focus when the dialog opens: on a loading dialog
 * focus goes to Cancel, otherwise to the first action button.
 */
internal suspend fun requestInitialFocus(
    phase: String,
    initialFocusRequester: FocusRequester,
    firstActionFocusRequester: FocusRequester,
) {
    // Every phase except "loading", including "failed" and "checkout", sends focus to the first
    // action button.
    when (phase) {
        "loading" -> initialFocusRequester.requestFocusAfterLayout()
        else -> firstActionFocusRequester.requestFocusAfterLayout()
    }
}
