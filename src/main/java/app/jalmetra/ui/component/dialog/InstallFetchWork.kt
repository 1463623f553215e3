/*
 * Loads one mod install record by its id from the DAO, returning null when absent.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.ModInstall
import app.jalmetra.db.dao.ModDao

internal class InstallFetchWork(
    private val dao: ModDao,
    private val installId: String,
) {
    suspend fun execute(): ModInstall? = dao.getInstall(installId)
}
