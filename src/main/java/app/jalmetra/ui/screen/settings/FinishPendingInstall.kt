/*
 * Completes installing whichever profile is pending, with the same steps as finishInstall, and
 * also clears isBusy once performFinishInstall reports its result.
 */
package app.jalmetra.ui.screen.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.winlator.contents.ContentProfile
import com.winlator.contents.ContentsManager

internal suspend fun finishPendingInstall(
    context: Context,
    manager: ContentsManager,
    pendingProfile: MutableState<ContentProfile?>,
    refreshInstalled: () -> Unit,
    statusMessage: MutableState<String>,
    isStatusSuccess: MutableState<Boolean>,
    isBusy: MutableState<Boolean>,
) {
    // Throws NullPointerException when nothing is pending, so pendingProfile must be set before
    // calling.
    val profile = pendingProfile.value!!
    performFinishInstall(context, manager, profile) { message, success ->
        pendingProfile.value = null
        refreshInstalled()
        statusMessage.value = message
        isStatusSuccess.value = success
        // Busy is cleared only inside the callback, after the status is written.
        isBusy.value = false
    }
}
