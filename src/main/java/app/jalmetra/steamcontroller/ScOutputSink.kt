package app.jalmetra.steamcontroller

import com.winlator.inputcontrols.GamepadState
import com.winlator.xserver.Pointer
import com.winlator.xserver.XKeycode

/**
 * Where translated [ScOutput]s go: a virtual gamepad, the keyboard and the mouse.
 */
interface ScOutputSink {
    /** Send the virtual gamepad state. */
    fun gamepad(state: GamepadState)
    /** Press ([pressed]) or release a keyboard key. */
    fun key(key: XKeycode, pressed: Boolean)
    /** Press ([pressed]) or release a mouse button. */
    fun mouseButton(button: Pointer.Button, pressed: Boolean)
    /** Relative mouse motion. */
    fun mouseMove(dx: Int, dy: Int)
    /** Absolute mouse position in normalized coordinates ([nx], [ny]). */
    fun mouseMoveAbs(nx: Float, ny: Float)
}
