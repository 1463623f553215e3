package app.jalmetra.ui.screen.support

import androidx.compose.foundation.gestures.animateScrollBy
import kotlin.math.min

/** Mirror of [scrollListForward] that scrolls back toward the start of the list. */
internal suspend fun scrollListBackward(
    listState: androidx.compose.foundation.lazy.LazyListState,
    step: Int,
    overflow: Int,
) {
    // min is taken before negating, so step 40 with overflow 25 scrolls by -25 px.
    listState.animateScrollBy(-min(step, overflow).toFloat())
}
