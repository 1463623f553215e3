package app.jalmetra.ui.screen.library

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

import app.jalmetra.ui.data.GameDisplayInfo

import kotlin.text.isNullOrBlank

/**
 * Resets the hero section when the hero artwork first changes to a non-blank URL.
 * Only triggers once, guarded by [didResetForFirstArtworkChange].
 *
 * @param displayInfo Current game display information
 * @param resetHeroOnFirstArtworkChange Whether the reset is enabled at all
 * @param scrollState The ScrollState controlling scroll position
 * @param heroPagerState The PagerState for the hero carousel
 * @param previousHeroImageUrl Previous hero image URL state
 * @param didResetForFirstArtworkChange Flag tracking if reset already occurred
 * @param fullscreenHeroPage State tracking fullscreen preview
 */
suspend fun resetHeroOnArtworkChange(
    displayInfo: GameDisplayInfo,
    resetHeroOnFirstArtworkChange: Boolean,
    scrollState: ScrollState,
    heroPagerState: PagerState,
    previousHeroImageUrl: MutableState<String?>,
    didResetForFirstArtworkChange: MutableState<Boolean>,
    fullscreenHeroPage: MutableState<Int?>,
) {
    // The previous URL is overwritten on every call, even when the reset is disabled or already
    // done, so a change is always judged against the last call.
    val currentHeroImageUrl = displayInfo.heroImageUrl
    val heroChanged = currentHeroImageUrl != previousHeroImageUrl.value
    previousHeroImageUrl.value = currentHeroImageUrl

    if (resetHeroOnFirstArtworkChange && !didResetForFirstArtworkChange.value && heroChanged) {
        // A change to null or blank counts as changed but is not a load. The flag stays false, so
        // a later non-blank URL still triggers the one reset.
        val transitionedToLoadedHero = !currentHeroImageUrl.isNullOrBlank()

        if (transitionedToLoadedHero) {
            // Set before the suspending scrolls, so cancelling mid-scroll does not cause a second
            // reset.
            didResetForFirstArtworkChange.value = true

            // Scroll to top
            scrollState.scrollTo(0)

            // Reset hero carousel to first page
            heroPagerState.scrollToPage(0)

            // Collapse fullscreen if active
            fullscreenHeroPage.value = null
        }
    }
}
