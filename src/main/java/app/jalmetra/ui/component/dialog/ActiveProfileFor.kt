/*
 * Looks up a library item's mod profile by handing only its appId and the DAO to
 * ModProfileManager.ensureActiveProfile.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModProfile
import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.ModProfileManager

private suspend fun activeProfileFor(
    dao: ModDao,
    libraryItem: LibraryItem,
): ModProfile = ModProfileManager.ensureActiveProfile(dao, libraryItem.appId)
