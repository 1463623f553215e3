/*
 * Makes sure the selected game, keyed by its appId, has an active mod profile by delegating to
 * ModProfileManager.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.LibraryItem
import app.jalmetra.db.dao.ModDao
import app.jalmetra.mods.ModProfileManager

internal suspend fun ensureNexusModsProfileActive(
    modDao: ModDao,
    selectedItem: LibraryItem,
) {
    ModProfileManager.ensureActiveProfile(modDao, selectedItem.appId)
}
