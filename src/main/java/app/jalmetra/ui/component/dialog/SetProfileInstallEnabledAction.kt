/*
 * Wraps enabling or disabling an install within a profile as a two-argument callback that forwards
 * the captured profile, DAO, context, game directory and Wine prefix to setInstallEnabled.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModProfile
import app.jalmetra.db.dao.ModDao
import java.io.File
import kotlinx.coroutines.CoroutineScope

private class SetProfileInstallEnabledAction(
    private val scope: CoroutineScope,
    private val activeProfile: ModProfile,
    private val dao: ModDao,
    private val libraryItem: LibraryItem,
    private val context: Context,
    private val gameRootDir: File,
    private val winePrefix: String,
) : (ModInstall, Boolean) -> Unit {
    override fun invoke(
        install: ModInstall,
        enabled: Boolean,
    ) {
        setInstallEnabled(
            scope = scope,
            activeProfile = activeProfile,
            dao = dao,
            libraryItem = libraryItem,
            context = context,
            gameRootDir = gameRootDir,
            winePrefix = winePrefix,
            install = install,
            enabled = enabled,
        )
    }
}
