package app.jalmetra.ui.screen.xr

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.jalmetra.R
import app.jalmetra.ui.component.AccentActionRow
import app.jalmetra.ui.component.ScreenEffectToggleRow
import app.jalmetra.ui.screen.xr.windows.WindowsVrRuntimeService

/** The headset's settings that the in-game quick menu shows, each with what a change does. */
data class ImmersiveControls(
    val passthroughEnabled: Boolean,
    val onPassthroughChange: (Boolean) -> Unit,
    /** Whether screen effects keep the frame off the headset's direct path; null when unknown. */
    val directRenderBlockedByEffects: Boolean?,
    val onResetScreenEffects: () -> Unit,
    val resizeHandlesEnabled: Boolean,
    val onResizeHandlesChange: (Boolean) -> Unit,
    val windowsVrEnabled: Boolean,
    val onWindowsVrChange: (Boolean) -> Unit,
    val openCompositeEnabled: Boolean,
    val onOpenCompositeChange: (Boolean) -> Unit,
    val windowsVrStatusText: String,
    val infoText: String,
    val onTestAction: () -> Unit,
)

/**
 * What an immersive host hands the in-game screen: the headset's [controls] for the quick menu,
 * the Windows VR bridge, and the callbacks through which its controllers drive the quick menu
 * (each `…Ready` receives the function the screen gives for that).
 */
data class ImmersiveSessionHooks(
    val controls: ImmersiveControls,
    val windowsVrRuntimeService: WindowsVrRuntimeService?,
    val onQuickMenuVisibilityChange: (Boolean) -> Unit,
    val onQuickMenuFocusManagerReady: (FocusManager) -> Unit,
    val onQuickMenuCycleTabReady: ((Int) -> Unit) -> Unit,
    val onQuickMenuAdjustmentControlReady: ((Int) -> Unit) -> Unit,
    val onQuickMenuFocusTabRailReady: (() -> Unit) -> Unit,
    val onQuickMenuFocusExitGuestReady: (() -> Unit) -> Unit,
    val onQuickMenuFocusedActivateReady: (() -> Unit) -> Unit,
    val onQuickMenuToggleReady: (() -> Unit) -> Unit,
    val onQuickMenuSetStartHeldReady: ((Boolean) -> Unit) -> Unit,
)

/** The quick menu's panel of the headset's settings. */
@Composable
fun ImmersiveControlsPanel(controls: ImmersiveControls) {
    Surface(shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.padding(vertical = 16.dp)) {
            ScreenEffectToggleRow(stringResource(R.string.immersive_passthrough), null, controls.passthroughEnabled) {
                controls.onPassthroughChange(!controls.passthroughEnabled)
            }
            ScreenEffectToggleRow(stringResource(R.string.immersive_resize_handles), null, controls.resizeHandlesEnabled) {
                controls.onResizeHandlesChange(!controls.resizeHandlesEnabled)
            }
            ScreenEffectToggleRow(stringResource(R.string.immersive_windows_vr), controls.windowsVrStatusText, controls.windowsVrEnabled) {
                controls.onWindowsVrChange(!controls.windowsVrEnabled)
            }
            ScreenEffectToggleRow(stringResource(R.string.immersive_opencomposite), controls.infoText, controls.openCompositeEnabled) {
                controls.onOpenCompositeChange(!controls.openCompositeEnabled)
            }
            if (controls.directRenderBlockedByEffects == true) {
                AccentActionRow(stringResource(R.string.screen_effects_reset), Icons.Filled.Refresh, MaterialTheme.colorScheme.primary, controls.onResetScreenEffects)
            }
            Button(onClick = controls.onTestAction, modifier = Modifier.padding(horizontal = 20.dp)) {
                Text(stringResource(R.string.immersive_test))
            }
        }
    }
}

/** The hints on the headset's controls, over the game until dismissed. */
@Composable
fun ImmersiveControlsOnboarding(visible: Boolean, onDismiss: () -> Unit) {
    AnimatedVisibility(visible, Modifier.clickable(onClick = onDismiss), content = `ComposableSingletons$ImmersiveXrActivityKt`.`lambda$1086344452`)
}

/** Says that the controllers now move a pointer, while pointer mode is on. */
@Composable
fun ImmersiveModeChangeIndicator(visible: Boolean) {
    AnimatedVisibility(visible) {
        Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surface.copy(alpha = 0.65f)) {
            Text(stringResource(R.string.immersive_pointer_mode), Modifier.padding(12.dp))
        }
    }
}
