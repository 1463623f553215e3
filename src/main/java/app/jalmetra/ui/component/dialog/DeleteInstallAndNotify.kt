/*
 * Deletes one mod install through the mod manager, drops the dialog's selection if it pointed at
 * that install, then reports the outcome in a snackbar.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import androidx.compose.runtime.MutableState
import app.jalmetra.R
import app.jalmetra.data.ModInstall
import app.jalmetra.mods.NexusModManager
import app.jalmetra.ui.util.SnackbarManager
import java.io.File

/**
 * Deletes an install, clears the selected install if it pointed at that
 * install, and shows a confirmation snackbar.
 */
internal class DeleteInstallAndNotify(
    private val context: Context,
    private val install: ModInstall,
    private val gameRootDir: File,
    private val winePrefix: String,
    private val selectedInstall: MutableState<ModInstall?>,
) {
    suspend operator fun invoke() {
        // This runs first, so if it throws, the selection and the snackbar below are left
        // untouched. Its result is treated as a collection of skipped items.
        val skipped = NexusModManager.deleteInstall(
            context,
            install,
            true,
            gameRootDir,
            winePrefix,
        )
        if (selectedInstall.value?.installId == install.installId) {
            selectedInstall.value = null
        }
        // For example, three skipped items pick the second string, formatted with 3.
        SnackbarManager.show(
            if (skipped.isEmpty()) {
                context.getString(R.string.nexus_mod_deleted)
            } else {
                context.getString(R.string.nexus_mod_deleted_with_skipped, skipped.size)
            },
        )
    }
}
