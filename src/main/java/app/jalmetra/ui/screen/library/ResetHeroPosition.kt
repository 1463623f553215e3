package app.jalmetra.ui.screen.library

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

/**
 * Resets the hero section scroll position and collapses fullscreen preview.
 *
 * @param scrollState The ScrollState controlling scroll position
 * @param heroPagerState The PagerState for the hero carousel
 * @param fullscreenHeroPage State tracking fullscreen preview
 */
suspend fun resetHeroPosition(
    scrollState: ScrollState,
    heroPagerState: PagerState,
    fullscreenHeroPage: MutableState<Int?>,
) {
    // Scroll to top
    scrollState.scrollTo(0)

    // Reset hero carousel to first page
    heroPagerState.scrollToPage(0)

    // Collapse fullscreen if active
    fullscreenHeroPage.value = null
}
