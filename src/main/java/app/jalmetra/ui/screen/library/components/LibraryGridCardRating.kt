package app.jalmetra.ui.screen.library.components

import androidx.compose.runtime.ProduceStateScope
import app.jalmetra.data.gog.GogRecommendationsRepository

// Loads the rating once, only when none is known yet and a product id is present.
internal fun gridViewCardRatingProducer(productId: Long?): suspend ProduceStateScope<Int?>.() -> Unit = {
    if (value == null && productId != null) {
        // If the lookup returns null, the value stays null, so a later run of the producer asks
        // again.
        value = GogRecommendationsRepository.getRating(productId)
    }
}
