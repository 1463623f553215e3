/*
 * Records an install outcome in Compose state: clears the pending profile, refreshes the installed
 * list, then sets the status message and flag.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.MutableState
import com.winlator.contents.ContentProfile

internal suspend fun applyInstallResult(
    refreshInstalled: () -> Unit,
    msg: String,
    success: Boolean,
    pendingProfile: MutableState<ContentProfile?>,
    statusMessage: MutableState<String>,
    isStatusSuccess: MutableState<Boolean>,
) {
    pendingProfile.value = null
    refreshInstalled()
    statusMessage.value = msg
    // True marks msg as a success message, false as a failure.
    isStatusSuccess.value = success
}
