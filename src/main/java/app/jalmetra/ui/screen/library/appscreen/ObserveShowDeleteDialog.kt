/*
 * Mirrors the screen's per-app delete-dialog flag into local Compose state.
 */
package app.jalmetra.ui.screen.library.appscreen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import app.jalmetra.data.LibraryItem

/**
 * Keep the screen's local delete-dialog flag synced with [CustomGameAppScreen].
 */
internal suspend fun observeShowDeleteDialog(
    libraryItem: LibraryItem,
    showDeleteDialog: MutableState<Boolean>,
) {
    // Emits when snapshot state read in the block yields a new value, and collects until the
    // coroutine is cancelled.
    snapshotFlow { CustomGameAppScreen.shouldShowDeleteDialog(libraryItem.appId) }
        .collect { shouldShow -> showDeleteDialog.value = shouldShow }
}
