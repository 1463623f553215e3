package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import app.jalmetra.ui.component.requestFocusAfterLayout

/** Requests the queued focus target, if any, and then clears it. */
internal suspend fun releaseOptimizeDialogFocusNext(focusNext: MutableState<FocusRequester?>) {
    focusNext.value?.requestFocusAfterLayout()
    // The queue is cleared after every call, so a queued target is requested at most once.
    focusNext.value = null
}
