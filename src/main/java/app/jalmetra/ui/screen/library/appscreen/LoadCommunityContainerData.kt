package app.jalmetra.ui.screen.library.appscreen

import android.content.Context

import androidx.compose.runtime.MutableState

import app.jalmetra.data.LibraryItem

import com.winlator.container.ContainerData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the community container data once it has been requested; uses default container data
 * when the game is not installed and clears it when nothing was requested.
 */
private suspend fun BaseAppScreen.loadCommunityContainerData(
    manageContainerDialogFetchCommunity: MutableState<Boolean>,
    isInstalled: MutableState<Boolean>,
    context: Context,
    libraryItem: LibraryItem,
    manageContainerCommunityData: MutableState<ContainerData?>,
) {
    // Null when no fetch was requested, so stale community data from an earlier request is
    // dropped.
    manageContainerCommunityData.value = if (!manageContainerDialogFetchCommunity.value) {
        null
    } else if (isInstalled.value) {
        // Reading the installed container touches disk, so it runs on the IO dispatcher instead of
        // the caller's.
        withContext(Dispatchers.IO) {
            loadInstalledCommunityContainerData(context, libraryItem)
        }
    } else {
        // Not installed: an empty default ContainerData is used and no container is read.
        ContainerData()
    }
}
