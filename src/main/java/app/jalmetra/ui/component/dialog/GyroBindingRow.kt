/*
 * Draws the Gyro row of the binding editor as a DetailRow. The summary text is built from
 * profile.gyro each time the row composes, and opening the row calls openGyro.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composable
import app.jalmetra.steamcontroller.ScEditableProfile

internal class GyroBindingRow(
    private val profile: ScEditableProfile,
    private val openGyro: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        DetailRow(
            label = "Gyro",
            summary = summarizeGyro(gyro = profile.gyro),
            onOpen = openGyro,
        )
    }
}
