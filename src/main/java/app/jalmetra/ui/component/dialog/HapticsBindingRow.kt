/*
 * Draws the Haptics row of the binding editor as a DetailRow. Its summary is built from
 * profile.haptics on each composition, and opening the row runs the openHaptics callback.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composable
import app.jalmetra.steamcontroller.ScEditableProfile

internal class HapticsBindingRow(
    private val profile: ScEditableProfile,
    private val openHaptics: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        DetailRow(
            label = "Haptics",
            summary = summarizeHaptics(haptics = profile.haptics),
            onOpen = openHaptics,
        )
    }
}
