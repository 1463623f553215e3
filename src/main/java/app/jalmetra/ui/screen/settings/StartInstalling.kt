package app.jalmetra.ui.screen.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import app.jalmetra.R

/**
 * Transitions the UI to installing state and shows an extraction-in-progress message.
 */
internal suspend fun startInstalling(
    ctx: Context,
    isInstalling: MutableState<Boolean>,
    isBusy: MutableState<Boolean>,
    statusMessage: MutableState<String>,
) {
    // Both flags go up together; resetBusyState clears them together.
    isInstalling.value = true
    isBusy.value = true
    // Read from resources, so it follows the device locale.
    statusMessage.value = ctx.getString(R.string.wine_proton_extracting)
}
