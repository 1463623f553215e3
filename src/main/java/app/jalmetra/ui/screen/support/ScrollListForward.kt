package app.jalmetra.ui.screen.support

import androidx.compose.foundation.gestures.animateScrollBy
import kotlin.math.min

/** Scrolls [listState] forward by at most [step] px and never past [overflow]. */
internal suspend fun scrollListForward(
    listState: androidx.compose.foundation.lazy.LazyListState,
    step: Int,
    overflow: Int,
) {
    // For example, step 40 with overflow 25 animates a 25 px scroll.
    listState.animateScrollBy(min(step, overflow).toFloat())
}
