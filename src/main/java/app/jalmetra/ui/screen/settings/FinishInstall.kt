/*
 * Completes installing a given content profile through performFinishInstall, and in its callback
 * clears the pending profile, refreshes the installed list and stores the reported status.
 */
package app.jalmetra.ui.screen.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.winlator.contents.ContentProfile
import com.winlator.contents.ContentsManager

internal suspend fun finishInstall(
    context: Context,
    manager: ContentsManager,
    profile: ContentProfile,
    refreshInstalled: () -> Unit,
    pendingProfile: MutableState<ContentProfile?>,
    statusMessage: MutableState<String>,
    isStatusSuccess: MutableState<Boolean>,
) {
    // The callback's message and success values become the status state, in the same order of
    // steps as applyInstallResult.
    performFinishInstall(context, manager, profile) { message, success ->
        pendingProfile.value = null
        refreshInstalled()
        statusMessage.value = message
        isStatusSuccess.value = success
    }
}
