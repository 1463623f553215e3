/*
 * Wraps profile activation as a callback that takes a ModProfile and forwards it, with the
 * captured scope, DAO, library item and context, to activateProfile.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.State
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModProfile
import app.jalmetra.db.dao.ModDao
import kotlinx.coroutines.CoroutineScope

private class ActivateProfileAction(
    private val scope: CoroutineScope,
    private val dao: ModDao,
    private val libraryItem: LibraryItem,
    private val context: Context,
    private val installs: State<List<ModInstall>>,
) : (ModProfile) -> Unit {
    override fun invoke(profile: ModProfile) {
        activateProfile(
            scope = scope,
            dao = dao,
            libraryItem = libraryItem,
            context = context,
            installs = installs,
            profile = profile,
        )
    }
}
