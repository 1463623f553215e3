/*
 * Returns any exception from loading or saving the container as a failed Result instead of
 * throwing it.
 */
package app.jalmetra.ui.screen.library.appscreen

import android.content.Context

import app.jalmetra.data.LibraryItem
import app.jalmetra.utils.ContainerUtils

/**
 * Persists the "windowsVrEnabled" extra on this game's container.
 */
private fun setWindowsVrEnabled(
    context: Context,
    libraryItem: LibraryItem,
    enabled: Boolean,
): Result<Unit> = runCatching {
    val container = ContainerUtils.getContainer(context, libraryItem.appId)
    // The flag is stored as the text "true" or "false", so readers must parse it.
    container.putExtra("windowsVrEnabled", enabled.toString())
    container.saveData()
}
