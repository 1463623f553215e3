package app.jalmetra

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider

/**
 * Waits until a node shows [text] (or holds it, with [substring]): a minute at most, long enough
 * for the snackbars queued before a message on a busy machine. A timeout names the text and the
 * texts the screen shows then.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = try {
    waitUntil("a node with the text \"$text\"", 60_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
} catch (timeout: ComposeTimeoutException) {
    val shown = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes(false)
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
    throw AssertionError("${timeout.message}; the screen shows: $shown", timeout)
}

/**
 * Waits until a snackbar (or another notice of a few seconds) shows [text], on a held clock moved a frame at a time and looked at after
 * each: a snackbar lasts a few seconds of that clock, which the screen's animations would otherwise
 * move on between two looks.
 */
fun ComposeTestRule.waitForSnackbar(text: String, substring: Boolean = false) {
    mainClock.autoAdvance = false
    try {
        waitUntil("a snackbar with the text \"$text\"", 60_000) {
            mainClock.advanceTimeByFrame()
            onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
        }
    } finally {
        mainClock.autoAdvance = true
    }
}

/** Taps [text] once it shows. */
fun ComposeTestRule.tapWhenShown(text: String) {
    waitForText(text)
    onNodeWithText(text).performClick()
}

/**
 * Opens [game]'s page from home and its options menu: the page's own, once it shows, since home has
 * an Options button too.
 */
fun ComposeTestRule.openGameMenu(game: String) {
    val context = ApplicationProvider.getApplicationContext<Context>()
    tapWhenShown(game)
    waitForText(context.getString(R.string.play))
    onNodeWithContentDescription(context.getString(R.string.options)).performClick()
}
