package app.jalmetra.ui.screen.library.appscreen

import app.jalmetra.data.LibraryItem
import app.jalmetra.ui.util.SnackbarManager
import kotlinx.coroutines.delay

/**
 * Show the deletion snackbar and return to the library after a short delay.
 */
internal suspend fun showDeletedSnackbarAndGoBack(
    libraryItem: LibraryItem,
    onBack: () -> Unit,
) {
    SnackbarManager.show("\"${libraryItem.name}\" has been deleted")
    // The 100 ms pause lets the snackbar be posted before the screen is left.
    delay(100)
    onBack()
}
