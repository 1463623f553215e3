/*
 * Deletes only the container keyed by the library item's app ID.
 */
package app.jalmetra.ui.screen.library.appscreen

import android.content.Context
import app.jalmetra.data.LibraryItem
import app.jalmetra.utils.ContainerUtils

/**
 * Delete the game's container.
 */
internal fun deleteGameContainer(
    context: Context,
    libraryItem: LibraryItem,
) {
    ContainerUtils.deleteContainer(context, libraryItem.appId)
}
