/*
 * Draws the header of the shooter-mode settings dialog as a centered top app bar with a title, a
 * navigation icon wired to onDismiss and a row of actions. It keeps no state of its own and passes
 * configState and onSave unchanged to the actions composable.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.jalmetra.R
import app.jalmetra.data.ShooterModeConfig

@Composable
internal fun ShooterModeSettingsDialogBody(
    onDismiss: () -> Unit,
    configState: MutableState<ShooterModeConfig>,
    onSave: (ShooterModeConfig) -> Unit,
) {
    CenterAlignedTopAppBar(
        title = {
            Text(text = stringResource(R.string.shooter_mode_wizard_title))
        },
        navigationIcon = {
            ShooterModeSettingsDialogNavigationIcon(
                onDismiss = onDismiss,
            )
        },
        actions = {
            ShooterModeSettingsDialogActions(
                configState = configState,
                onSave = onSave,
            )
        },
    )
}
