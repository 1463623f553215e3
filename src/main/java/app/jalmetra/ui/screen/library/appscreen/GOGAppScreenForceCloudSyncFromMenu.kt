/*
 * Forces a cloud save sync from a menu action, passing along only the library item's appId.
 */
package app.jalmetra.ui.screen.library.appscreen

import android.content.Context
import app.jalmetra.data.LibraryItem

internal suspend fun forceCloudSyncFromMenu(context: Context, libraryItem: LibraryItem) {
    GOGAppScreen.forceCloudSync(context, libraryItem.appId)
}
