/*
 * Hands the "use known config" option to applyKnownConfigForLibraryItem, passing the context and
 * item unchanged.
 */
package app.jalmetra.ui.screen.library.appscreen

import android.content.Context
import app.jalmetra.data.LibraryItem

internal suspend fun BaseAppScreen.useKnownConfigOption(context: Context, libraryItem: LibraryItem) {
        applyKnownConfigForLibraryItem(
            context = context,
            libraryItem = libraryItem,
        )
    }
