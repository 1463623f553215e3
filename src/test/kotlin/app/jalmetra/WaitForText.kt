package app.jalmetra

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick

/**
 * Waits until a node shows [text] (or holds it, with [substring]): a minute at most, long enough
 * for the snackbars queued before a message on a busy machine. A timeout names the text.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil("a node with the text \"$text\"", 60_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Taps [text] once it shows. */
fun ComposeTestRule.tapWhenShown(text: String) {
    waitForText(text)
    onNodeWithText(text).performClick()
}
