package app.jalmetra.ui.component.dialog

import android.view.InputDevice
import android.view.MotionEvent
import android.view.Window
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import kotlinx.coroutines.launch
import kotlin.math.abs

private const val STICK_DEADZONE = 0.25f

/**
 * D-pad / keyboard scrolling for a dialog's body scroll: arrow keys and
 * PgUp/PgDn scroll by two thirds of the viewport. Also enables gamepad stick
 * scrolling (via [DialogStickScroll]).
 *
 * Keys already consumed by something inside the dialog (e.g. a focused text
 * field) do not reach this handler.
 */
@Composable
fun Modifier.dialogScrollKeys(state: ScrollState): Modifier {
    val scope = rememberCoroutineScope()
    DialogStickScroll(state)
    val onKey: (KeyEvent) -> Boolean = remember(state, scope) {
        onKey@{ event ->
            val forward = when (event.key) {
                Key.DirectionDown, Key.PageDown -> true
                Key.DirectionUp, Key.PageUp -> false
                else -> return@onKey false
            }
            // A zero viewport means the body is not laid out yet, so the key passes on unhandled.
            if (state.viewportSize == 0) {
                false
            } else if (if (forward) state.canScrollForward else state.canScrollBackward) {
                if (event.type == KeyEventType.KeyDown) {
                    // For example, a 900 px viewport gives a 600 px step.
                    val step = state.viewportSize * 2 / 3f
                    scope.launch { state.animateScrollBy(if (forward) step else -step) }
                }
                // Both KeyDown and KeyUp are consumed while scrolling is possible, so neither half
                // of the press falls through; only KeyDown scrolls.
                true
            } else false
        }
    }
    return this.onKeyEvent(onKey)
}

/**
 * Scrolls with the right stick of a gamepad while a dialog is open.
 *
 * Dialog content lives in its own `Window`, so the callback of that window
 * (found through [DialogWindowProvider]) is wrapped to read joystick motion
 * events before passing them on.
 *
 * While the stick is pushed, each frame dispatches
 * `stick value * 900 dp/s * elapsed time` through [ScrollState.dispatchRawDelta].
 */
@Composable
private fun DialogStickScroll(state: ScrollState) {
    val window = (LocalView.current.parent as? DialogWindowProvider)?.window ?: return
    val pxPerSecond = with(LocalDensity.current) { 900.dp.toPx() }
    val stick = remember { mutableFloatStateOf(0f) }
    DisposableEffect(window) {
        val original = window.callback
        window.callback = object : Window.Callback by original {
            override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
                if (event.isFromSource(InputDevice.SOURCE_JOYSTICK) &&
                    event.actionMasked == MotionEvent.ACTION_MOVE
                ) {
                    // Prefer RZ on controllers that report it, fall back to RY.
                    val axis = if (event.device?.getMotionRange(MotionEvent.AXIS_RZ) != null) {
                        MotionEvent.AXIS_RZ
                    } else {
                        MotionEvent.AXIS_RY
                    }
                    val v = event.getAxisValue(axis)
                    // Values within ±0.25 become exactly 0, which stops the frame loop.
                    stick.floatValue = if (abs(v) > STICK_DEADZONE) v else 0f
                }
                // The event is always passed on, so stick input still reaches the dialog's other
                // handlers.
                return original.dispatchGenericMotionEvent(event)
            }
        }
        // Restores the unwrapped callback when the window changes or the dialog leaves.
        onDispose { window.callback = original }
    }
    val active = stick.floatValue != 0f
    // Keyed on `active`, so the frame loop runs only while the stick is pushed and is cancelled on
    // release.
    LaunchedEffect(active) {
        if (!active) return@LaunchedEffect
        // The first frame only sets the baseline, so the first delta covers one frame.
        var last = withFrameNanos { it }
        while (true) {
            val now = withFrameNanos { it }
            // For example, stick 0.5 at 1800 px/s over a 16.67 ms frame gives about 15 px.
            state.dispatchRawDelta(stick.floatValue * pxPerSecond * (now - last) / 1_000_000_000f)
            last = now
        }
    }
}
