/*
 * Wraps moveInstallPriority as a (String, Int) -> Unit, so UI code can move an install by id and
 * offset while the scope, profile, DAO and install list stay bound here.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.State
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModProfile
import app.jalmetra.db.dao.ModDao
import kotlinx.coroutines.CoroutineScope

/**
 * Callback that moves one install in the profile order through
 * [moveInstallPriority].
 */
internal class MoveInstallPriorityAction(
    private val scope: CoroutineScope,
    private val activeProfile: ModProfile?,
    private val dao: ModDao,
    private val libraryItem: LibraryItem,
    private val installs: State<List<ModInstall>>,
) : (String, Int) -> Unit {
    override fun invoke(
        installId: String,
        offset: Int,
    ) {
        // activeProfile was fixed when this object was built, while installs is a State that is
        // read only when the move runs.
        moveInstallPriority(
            scope = scope,
            activeProfile = activeProfile,
            dao = dao,
            libraryItem = libraryItem,
            installs = installs,
            installId = installId,
            offset = offset,
        )
    }
}
