/*
 * Builds a produceState body that fills the state with the GridImageUrls returned by
 * getGridImageUrl for the given context, item and pane type.
 */
package app.jalmetra.ui.screen.library.components

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import app.jalmetra.data.LibraryItem
import app.jalmetra.ui.enums.PaneType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Resolves the grid image URLs off the main thread.
internal fun gridViewCardImageUrlsProducer(
    context: Context,
    appInfo: LibraryItem,
    paneType: PaneType,
): suspend ProduceStateScope<GridImageUrls?>.() -> Unit = {
    value = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO, and value is assigned only after withContext returns. If the
        // call throws, value is never written and the producer ends.
        getGridImageUrl(context, appInfo, paneType)
    }
}
