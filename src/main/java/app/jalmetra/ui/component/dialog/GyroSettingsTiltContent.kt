/*
 * Shows the tilt steering entry of the gyro settings dialog. When the caller reports tilt as
 * available, it is a switch bound to the shared GyroSettings state; otherwise it is a read-only
 * title with an explanation.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.data.GyroSettings
import app.jalmetra.ui.component.settings.SettingsSwitch
import app.jalmetra.ui.theme.settingsTileColorsAlt

/** Tilt steering switch when tilt is available, otherwise a note that it is unavailable. */
@Composable
internal fun ColumnScope.GyroSettingsTiltContent(
    config: MutableState<GyroSettings>,
    tiltAvailable: Boolean,
) {
    // Availability comes only from the caller's flag. The unavailable branch neither reads nor
    // changes tiltSteeringEnabled, so a value set earlier stays stored.
    if (tiltAvailable) {
        // Toggling replaces config.value with a copy that differs only in tiltSteeringEnabled.
        SettingsSwitch(
            colors = settingsTileColorsAlt(),
            title = { Text(text = stringResource(R.string.gyro_tilt_steering)) },
            subtitle = { Text("Steer by tilting the device") },
            state = config.value.tiltSteeringEnabled,
            onCheckedChange = { config.value = config.value.copy(tiltSteeringEnabled = it) },
        )
    } else {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Text(
                text = stringResource(R.string.gyro_tilt_steering),
                style = MaterialTheme.typography.bodyLarge,
            )
            // The note is set in a smaller, muted style with 2 dp of top spacing, so it reads as a
            // subtitle under the title.
            Text(
                text = stringResource(R.string.gyro_tilt_unavailable),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}
