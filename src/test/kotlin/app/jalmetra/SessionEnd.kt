package app.jalmetra

import androidx.compose.ui.test.junit4.ComposeTestRule

/**
 * Waits until the game session that Exit ends is over: its end runs off the main thread and hands
 * back to it, so real time passes between idles of the main looper.
 */
fun ComposeTestRule.awaitSessionEnd() {
    val deadline = System.currentTimeMillis() + 20_000
    while (PluviaApp.xEnvironment != null) {
        check(System.currentTimeMillis() < deadline) { "the session never ended" }
        Thread.sleep(100)
        waitForIdle()
    }
}
