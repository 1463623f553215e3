package app.jalmetra.html5.input

import android.view.KeyEvent
import android.view.MotionEvent

/**
 * A controller in the web player: its buttons and d-pad reach the page as the keys its games
 * take, its left stick and hat as the arrows, and the whole pad as the page's first gamepad
 * (standard mapping).
 */
class Html5InputController(private val synthesizer: Html5InputSynthesizer) {
    private class Key(val key: String, val code: String, val keyCode: Int, val button: Int)

    private val buttons = FloatArray(17)
    private val axes = FloatArray(4)
    private val arrowsDown = BooleanArray(4)

    fun onKeyEvent(event: KeyEvent): Boolean {
        val key = KEYS[event.keyCode] ?: return false
        if (event.repeatCount > 0) return true
        val down = event.action == KeyEvent.ACTION_DOWN
        buttons[key.button] = if (down) 1f else 0f
        synthesizer.pad(buttons, axes)
        synthesizer.key(down, key.key, key.code, key.keyCode)
        return true
    }

    fun onMotionEvent(event: MotionEvent): Boolean {
        axes[0] = event.getAxisValue(MotionEvent.AXIS_X)
        axes[1] = event.getAxisValue(MotionEvent.AXIS_Y)
        axes[2] = event.getAxisValue(MotionEvent.AXIS_Z)
        axes[3] = event.getAxisValue(MotionEvent.AXIS_RZ)
        synthesizer.pad(buttons, axes)
        val x = axes[0] + event.getAxisValue(MotionEvent.AXIS_HAT_X)
        val y = axes[1] + event.getAxisValue(MotionEvent.AXIS_HAT_Y)
        // Up, down, left, right: each pressed while the stick or hat is past half way.
        listOf(y < -STICK_PRESS, y > STICK_PRESS, x < -STICK_PRESS, x > STICK_PRESS).forEachIndexed { i, pressed ->
            if (pressed != arrowsDown[i]) {
                arrowsDown[i] = pressed
                val arrow = ARROWS[i]
                synthesizer.key(pressed, arrow.key, arrow.code, arrow.keyCode)
            }
        }
        return true
    }

    private companion object {
        const val STICK_PRESS = 0.5f

        val ARROWS = listOf(
            Key("ArrowUp", "ArrowUp", 38, 12), Key("ArrowDown", "ArrowDown", 40, 13),
            Key("ArrowLeft", "ArrowLeft", 37, 14), Key("ArrowRight", "ArrowRight", 39, 15),
        )

        val KEYS = mapOf(
            KeyEvent.KEYCODE_BUTTON_A to Key("Enter", "Enter", 13, 0),
            KeyEvent.KEYCODE_BUTTON_B to Key("Escape", "Escape", 27, 1),
            KeyEvent.KEYCODE_BUTTON_X to Key("z", "KeyZ", 90, 2),
            KeyEvent.KEYCODE_BUTTON_Y to Key("x", "KeyX", 88, 3),
            KeyEvent.KEYCODE_BUTTON_L1 to Key("q", "KeyQ", 81, 4),
            KeyEvent.KEYCODE_BUTTON_R1 to Key("e", "KeyE", 69, 5),
            KeyEvent.KEYCODE_BUTTON_SELECT to Key("Tab", "Tab", 9, 8),
            KeyEvent.KEYCODE_BUTTON_START to Key(" ", "Space", 32, 9),
            KeyEvent.KEYCODE_DPAD_UP to ARROWS[0],
            KeyEvent.KEYCODE_DPAD_DOWN to ARROWS[1],
            KeyEvent.KEYCODE_DPAD_LEFT to ARROWS[2],
            KeyEvent.KEYCODE_DPAD_RIGHT to ARROWS[3],
        )
    }
}
