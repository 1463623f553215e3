package app.jalmetra.ui.component.dialog

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.R
import app.jalmetra.data.ShooterModeConfig
import app.jalmetra.ui.component.RingIconButton
import java.util.Locale
import kotlin.math.roundToInt

/** Shooter mode's settings, full screen: edits a copy of [config] and hands it to [onSave]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShooterModeSettingsDialog(visible: Boolean, config: ShooterModeConfig, defaultJoystickOpacity: Float, onDismiss: () -> Unit, onSave: (ShooterModeConfig) -> Unit) {
    if (!visible) return
    val state = remember(config) { mutableStateOf(config) }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(topBar = { ShooterModeSettingsDialogBody(onDismiss, state, onSave) }) { padding ->
            ShooterModeSettingsDialogContent(state, Locale.getDefault(), defaultJoystickOpacity)(padding)
        }
    }
}

@Composable
internal fun ShooterModeSettingsDialogNavigationIcon(onDismiss: () -> Unit) = NavigationIcon(onDismiss)()

@Composable
internal fun ShooterModeSettingsDialogActions(configState: MutableState<ShooterModeConfig>, onSave: (ShooterModeConfig) -> Unit) {
    RingIconButton(onClick = { onSave(configState.value) }) {
        Icon(Icons.Default.Check, contentDescription = stringResource(R.string.save))
    }
}

/** A choice among [values], shown as [displayText]. */
@Composable
internal fun ShooterDropdownBlock(title: String, subtitle: String, selectedValue: String, values: List<String>, displayText: List<String>, onValueChange: (String) -> Unit) =
    SettingsDropdownBlock(title, subtitle, selectedValue, values, displayText, onValueChange)

/** The labels of [ShooterModeConfig.MOVEMENT_TYPES], in order. */
@Composable
internal fun movementTypeLabels() = listOf(stringResource(R.string.shooter_movement_wasd), stringResource(R.string.shooter_movement_arrows), stringResource(R.string.left_stick))

/** The labels of [ShooterModeConfig.LOOK_TYPES], in order. */
@Composable
internal fun lookTypeLabels() = listOf(stringResource(R.string.mouse), stringResource(R.string.right_stick))

@Composable
internal fun mouseButtonPositionLabels() = listOf(stringResource(R.string.shooter_buttons_bottom_right), stringResource(R.string.shooter_buttons_right_middle))

@Composable
internal fun joystickBehaviorLabels() = listOf(stringResource(R.string.joystick_fixed), stringResource(R.string.joystick_floating), stringResource(R.string.joystick_follow))

internal fun Float.percentText(locale: Locale) = String.format(locale, "%d%%", (this * 100).roundToInt())

internal fun Float.multiplierText(locale: Locale) = String.format(locale, "%.2f×", this)

internal fun Float.pixelText(locale: Locale) = String.format(locale, "%.1f px", this)
