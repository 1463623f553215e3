package app.jalmetra.ui.screen.xserver

import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import app.jalmetra.PluviaApp
import app.jalmetra.events.AndroidEvent
import app.jalmetra.steamcontroller.ScBindingPump
import app.jalmetra.steamcontroller.ScConfig
import app.jalmetra.steamcontroller.ScNavKey
import app.jalmetra.steamcontroller.ScOutputSink
import app.jalmetra.steamcontroller.ScSource
import app.jalmetra.steamcontroller.ScUiBridge
import com.winlator.inputcontrols.GamepadState
import com.winlator.winhandler.WinHandler
import com.winlator.xserver.Pointer
import com.winlator.xserver.ScreenInfo
import com.winlator.xserver.XKeycode
import com.winlator.xserver.XServer
import kotlinx.coroutines.delay

// Stand-in for reading a Steam controller, a USB device the tree has no reader for: its buttons as
// Android reports a gamepad's keys (its trackpads, grips and rear paddles are not read).
private val SOURCES = mapOf(
    KeyEvent.KEYCODE_BUTTON_A to ScSource.A, KeyEvent.KEYCODE_BUTTON_B to ScSource.B,
    KeyEvent.KEYCODE_BUTTON_X to ScSource.X, KeyEvent.KEYCODE_BUTTON_Y to ScSource.Y,
    KeyEvent.KEYCODE_BUTTON_L1 to ScSource.LEFT_BUMPER, KeyEvent.KEYCODE_BUTTON_R1 to ScSource.RIGHT_BUMPER,
    KeyEvent.KEYCODE_BUTTON_L2 to ScSource.LEFT_TRIGGER_CLICK, KeyEvent.KEYCODE_BUTTON_R2 to ScSource.RIGHT_TRIGGER_CLICK,
    KeyEvent.KEYCODE_DPAD_UP to ScSource.DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN to ScSource.DPAD_DOWN,
    KeyEvent.KEYCODE_DPAD_LEFT to ScSource.DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to ScSource.DPAD_RIGHT,
    KeyEvent.KEYCODE_BUTTON_THUMBL to ScSource.LEFT_STICK_CLICK, KeyEvent.KEYCODE_BUTTON_THUMBR to ScSource.RIGHT_STICK_CLICK,
    KeyEvent.KEYCODE_BUTTON_START to ScSource.START, KeyEvent.KEYCODE_BUTTON_SELECT to ScSource.BACK,
)

private fun fromController(event: KeyEvent) =
    event.source and InputDevice.SOURCE_GAMEPAD == InputDevice.SOURCE_GAMEPAD || event.source and InputDevice.SOURCE_DPAD == InputDevice.SOURCE_DPAD

/**
 * Plays the game's Steam controller [config] (none: the controller's keys go on as they are): its
 * bound buttons reach the session's input ([sink]) and virtual gamepad; while [menuUp], they
 * move through the menu instead.
 */
@Composable
fun SteamControllerInput(config: ScConfig?, sink: () -> XServer.InputEventSink?, screen: ScreenInfo, menuUp: Boolean, openQuickMenu: () -> Unit) {
    config ?: return
    val capturing by rememberUpdatedState(menuUp)
    val pump = remember(config) {
        ScBindingPump(config, object : ScOutputSink {
            override fun gamepad(state: GamepadState) { WinHandler.getActiveInstance()?.sendGamepadState(state) }
            override fun key(key: XKeycode, pressed: Boolean) { sink()?.let { if (pressed) it.keyPress(key, 0) else it.keyRelease(key) } }
            override fun mouseButton(button: Pointer.Button, pressed: Boolean) { sink()?.pointerButton(button, pressed) }
            override fun mouseMove(dx: Int, dy: Int) { sink()?.pointerMoveDelta(dx, dy) }
            override fun mouseMoveAbs(nx: Float, ny: Float) { sink()?.pointerMove((nx * screen.width).toInt(), (ny * screen.height).toInt()) }
        }, object : ScUiBridge {
            override fun nav(key: ScNavKey) = Unit
            override fun openQuickMenu() = openQuickMenu()
            override fun isMenuCapturing() = capturing
        })
    }
    var mask by remember(pump) { mutableIntStateOf(0) }
    DisposableEffect(pump) {
        val onKey: (AndroidEvent.KeyEvent) -> Boolean = { e ->
            val source = SOURCES[e.event.keyCode]
            val down = e.event.action == KeyEvent.ACTION_DOWN
            // While the menu is up only the release of a button held before it opened reaches the pump.
            if (source == null || capturing && (down || mask and source.bit == 0) || !fromController(e.event) || pump.binding(source) == null) false
            else {
                if (e.event.repeatCount == 0) {
                    mask = if (down) mask or source.bit else mask and source.bit.inv()
                    pump.update(mask, e.event.eventTime)
                }
                true
            }
        }
        PluviaApp.events.on<AndroidEvent.KeyEvent, Boolean>(onKey)
        onDispose { PluviaApp.events.off<AndroidEvent.KeyEvent, Boolean>(onKey) }
    }
    // Long presses and turbo run while a button is held.
    LaunchedEffect(pump, mask != 0) {
        while (mask != 0) {
            delay(10)
            pump.tick(SystemClock.uptimeMillis())
        }
    }
}
