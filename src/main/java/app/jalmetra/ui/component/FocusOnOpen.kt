package app.jalmetra.ui.component

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import kotlinx.coroutines.android.awaitFrame

/**
 * Moves focus to [requester] when the dialog or screen opens, and again whenever [key] changes,
 * so a D-pad lands on the control the user most likely wants.
 */
@Composable
fun FocusOnOpen(requester: FocusRequester, key: Any? = Unit) {
    LaunchedEffect(requester, key) { requester.requestFocusAfterLayout() }
}

/** Focuses this element when it first appears. */
@Composable
fun Modifier.focusOnOpen(): Modifier {
    val requester = remember { FocusRequester() }
    FocusOnOpen(requester)
    return focusRequester(requester)
}

/**
 * Requests focus once the next frame has laid out, when the element this requester is attached
 * to exists; an element that isn't placed yet can't take focus.
 */
suspend fun FocusRequester.requestFocusAfterLayout() {
    awaitFrame()
    runCatching { requestFocus() }
}
