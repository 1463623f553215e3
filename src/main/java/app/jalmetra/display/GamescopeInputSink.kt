package app.jalmetra.display

import com.winlator.xserver.Pointer
import com.winlator.xserver.ScreenInfo
import com.winlator.xserver.XKeycode
import com.winlator.xserver.XServer

/**
 * [XServer.InputEventSink] that forwards pointer and keyboard events over JNI to Gamescope
 * through [JalmeTraDrm].
 *
 * Evdev codes are the X11 keycodes minus 8. This layer only tracks which keys and buttons are
 * held (to drop repeated presses and releases), with no modifier state.
 */
class GamescopeInputSink(private val screenInfo: ScreenInfo) : XServer.InputEventSink {
    // Tracked cursor position, so absolute moves can be turned into the relative motion the
    // native side takes. Starts at the origin.
    private var cursorX = 0
    private var cursorY = 0

    // Keys (evdev) and mouse buttons currently down; repeated presses/releases are dropped.
    private val pressedKeys = HashSet<Int>()
    private val pressedButtons = HashSet<Int>()

    // xserver-side pointer moves are ABSOLUTE; gamescope's are relative.
    override fun pointerMove(x: Int, y: Int) {
        // Clamp before diffing so the delta never carries the cursor off screen. For example, on a
        // 1920-wide screen with the cursor at 1900, x=2500 clamps to 1919 and sends dx=19.
        val nx = x.coerceIn(0, screenInfo.width - 1)
        val ny = y.coerceIn(0, screenInfo.height - 1)
        val dx = nx - cursorX
        val dy = ny - cursorY
        cursorX = nx
        cursorY = ny
        // A move that lands on the same clamped spot sends nothing.
        if (dx != 0 || dy != 0) JalmeTraDrm.nativePointerMotion(dx, dy)
    }

    // Relative deltas are passed through unchanged; only the tracked cursor is clamped.
    override fun pointerMoveDelta(dx: Int, dy: Int) {
        // Keep the tracked cursor on screen so the next absolute move diffs from a reachable
        // point.
        cursorX = (cursorX + dx).coerceIn(0, screenInfo.width - 1)
        cursorY = (cursorY + dy).coerceIn(0, screenInfo.height - 1)
        JalmeTraDrm.nativePointerMotion(dx, dy)
    }

    override fun pointerButton(button: Pointer.Button, pressed: Boolean) {
        when (button) {
            Pointer.Button.BUTTON_LEFT -> sendButton(BTN_LEFT, pressed)
            Pointer.Button.BUTTON_RIGHT -> sendButton(BTN_RIGHT, pressed)
            Pointer.Button.BUTTON_MIDDLE -> sendButton(BTN_MIDDLE, pressed)
            // A scroll "button" becomes one axis step on press. Its release is ignored and never
            // enters pressedButtons.
            Pointer.Button.BUTTON_SCROLL_UP -> if (pressed) JalmeTraDrm.nativePointerAxis(AXIS_VERTICAL, -1f)
            Pointer.Button.BUTTON_SCROLL_DOWN -> if (pressed) JalmeTraDrm.nativePointerAxis(AXIS_VERTICAL, 1f)
            Pointer.Button.BUTTON_SCROLL_CLICK_LEFT -> if (pressed) JalmeTraDrm.nativePointerAxis(AXIS_HORIZONTAL, -1f)
            Pointer.Button.BUTTON_SCROLL_CLICK_RIGHT -> if (pressed) JalmeTraDrm.nativePointerAxis(AXIS_HORIZONTAL, 1f)
        }
    }

    override fun keyPress(xKeycode: XKeycode, keysym: Int) {
        sendKey(evdevCode(xKeycode), true)
    }

    override fun keyRelease(xKeycode: XKeycode) {
        sendKey(evdevCode(xKeycode), false)
    }

    @Synchronized private fun sendKey(code: Int, pressed: Boolean) {
        // add/remove return false when the set is unchanged, so a duplicate press or release is
        // dropped. Synchronized keeps the check and the send paired across threads.
        if (if (pressed) pressedKeys.add(code) else pressedKeys.remove(code)) JalmeTraDrm.nativeKey(code, pressed)
    }

    @Synchronized private fun sendButton(button: Int, pressed: Boolean) {
        // Uses the same dedup rule as sendKey, with a separate set for buttons.
        if (if (pressed) pressedButtons.add(button) else pressedButtons.remove(button)) JalmeTraDrm.nativePointerButton(button, pressed)
    }

    private companion object {
        // Linux evdev button codes (BTN_LEFT/RIGHT/MIDDLE).
        const val BTN_LEFT = 0x110
        const val BTN_RIGHT = 0x111
        const val BTN_MIDDLE = 0x112

        // Scroll axis ids passed to the native side: 0 vertical, 1 horizontal.
        const val AXIS_HORIZONTAL = 1
        const val AXIS_VERTICAL = 0

        // X11 keycodes are evdev codes offset by 8 (X11 keycode = Linux keycode + 8).
        const val X11_KEYCODE_OFFSET = 8

        /**
         * Only the low byte of the id is used. For example, keycode 38 becomes evdev 30.
         */
        private fun evdevCode(xKeycode: XKeycode): Int = (xKeycode.id and 0xFF) - X11_KEYCODE_OFFSET
    }
}
