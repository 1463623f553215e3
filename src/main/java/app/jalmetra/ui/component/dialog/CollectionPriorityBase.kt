package app.jalmetra.ui.component.dialog

import app.jalmetra.data.LibraryItem
import app.jalmetra.data.ModProfile
import app.jalmetra.data.ModProfileInstallState
import app.jalmetra.db.dao.ModDao

// First priority above every install already in the profile (0 when it is empty).
private suspend fun collectionPriorityBase(
    dao: ModDao,
    libraryItem: LibraryItem,
    profile: ModProfile,
): Int = (dao.getProfileInstallStates(libraryItem.appId, profile.profileId).maxOfOrNull(ModProfileInstallState::priority) ?: -1) + 1
