package app.jalmetra.html5.input

import android.view.KeyEvent
import android.view.MotionEvent
import com.winlator.inputcontrols.Binding

/**
 * A controller in the web player: its buttons and d-pad reach the page as the keys its games
 * take, its left stick and hat as the arrows, and the whole pad as the page's first gamepad
 * (standard mapping).
 */
class Html5InputController(private val synthesizer: Html5InputSynthesizer) {
    private class Key(val binding: Binding, val button: Int)

    private val buttons = FloatArray(17)
    private val axes = FloatArray(4)
    private val arrowsDown = BooleanArray(4)

    fun onKeyEvent(event: KeyEvent): Boolean {
        val key = KEYS[event.keyCode] ?: return false
        if (event.repeatCount > 0) return true
        val down = event.action == KeyEvent.ACTION_DOWN
        buttons[key.button] = if (down) 1f else 0f
        synthesizer.pad(buttons, axes)
        synthesizer.key(down, key.binding)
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
                synthesizer.key(pressed, ARROWS[i].binding)
            }
        }
        return true
    }

    companion object {
        private const val STICK_PRESS = 0.5f

        private val ARROWS = listOf(Key(Binding.KEY_UP, 12), Key(Binding.KEY_DOWN, 13), Key(Binding.KEY_LEFT, 14), Key(Binding.KEY_RIGHT, 15))

        private val KEYS = mapOf(
            KeyEvent.KEYCODE_BUTTON_A to Key(Binding.KEY_ENTER, 0),
            KeyEvent.KEYCODE_BUTTON_B to Key(Binding.KEY_ESC, 1),
            KeyEvent.KEYCODE_BUTTON_X to Key(Binding.KEY_Z, 2),
            KeyEvent.KEYCODE_BUTTON_Y to Key(Binding.KEY_X, 3),
            KeyEvent.KEYCODE_BUTTON_L1 to Key(Binding.KEY_Q, 4),
            KeyEvent.KEYCODE_BUTTON_R1 to Key(Binding.KEY_E, 5),
            KeyEvent.KEYCODE_BUTTON_SELECT to Key(Binding.KEY_TAB, 8),
            KeyEvent.KEYCODE_BUTTON_START to Key(Binding.KEY_SPACE, 9),
            KeyEvent.KEYCODE_DPAD_UP to ARROWS[0],
            KeyEvent.KEYCODE_DPAD_DOWN to ARROWS[1],
            KeyEvent.KEYCODE_DPAD_LEFT to ARROWS[2],
            KeyEvent.KEYCODE_DPAD_RIGHT to ARROWS[3],
        )

        /** The key the controller's button or d-pad [keyCode] sends the page; null for one it doesn't take. */
        fun bindingOf(keyCode: Int): Binding? = KEYS[keyCode]?.binding
    }
}
