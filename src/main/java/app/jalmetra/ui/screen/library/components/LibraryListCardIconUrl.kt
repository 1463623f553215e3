/*
 * Builds a produceState body that sets the state to the icon URL string from getListIconUrl.
 */
package app.jalmetra.ui.screen.library.components

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import app.jalmetra.data.LibraryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Resolves the list icon URL off the main thread.
internal fun listViewCardIconUrlProducer(
    context: Context,
    appInfo: LibraryItem,
): suspend ProduceStateScope<String?>.() -> Unit = {
    value = withContext(Dispatchers.IO) {
        // The work runs on Dispatchers.IO, and value is written only once this call completes. A
        // null result is stored as is.
        getListIconUrl(context, appInfo)
    }
}
