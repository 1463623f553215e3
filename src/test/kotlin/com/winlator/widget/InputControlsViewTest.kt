package com.winlator.widget

import android.view.MotionEvent
import androidx.test.core.app.ApplicationProvider
import com.winlator.inputcontrols.ControlsProfile
import com.winlator.xserver.Pointer
import com.winlator.xserver.XKeycode
import com.winlator.xserver.XServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the on-screen controls send as fingers touch, move and lift (a 1000 × 500 view, controls 36 px in radius). */
@RunWith(RobolectricTestRunner::class)
class InputControlsViewTest {
    private val sent = mutableListOf<String>()
    private val view = InputControlsView(ApplicationProvider.getApplicationContext()).apply {
        val sink = object : XServer.InputEventSink {
            override fun pointerMove(x: Int, y: Int) = Unit
            override fun pointerMoveDelta(dx: Int, dy: Int) { sent += "move $dx $dy" }
            override fun pointerButton(button: Pointer.Button, pressed: Boolean) = Unit
            override fun keyPress(xKeycode: XKeycode, keysym: Int) { sent += "press $xKeycode" }
            override fun keyRelease(xKeycode: XKeycode) { sent += "release $xKeycode" }
        }
        inputSink = { sink }
        layout(0, 0, 1000, 500)
    }

    private fun show(vararg elements: String) =
        view.setProfile(ControlsProfile(0, "").apply { loadElementsFromJson(view, JSONObject("""{"elements":[${elements.joinToString()}]}""")) })

    private fun touch(action: Int, x: Float, y: Float = 250f) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    private fun tap(x: Float, y: Float = 250f) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_UP, x, y)
    }

    @Test
    fun aToggleSwitchHoldsItsKeyUntilTheNextTouchAndALookThroughButtonMovesTheMouse() {
        show(
            """{"type":"BUTTON","x":0.1,"y":0.5,"toggleSwitch":true,"bindings":["KEY_SPACE"]}""",
            """{"type":"BUTTON","x":0.5,"y":0.5,"lookThrough":true,"bindings":["KEY_E"]}""",
        )
        tap(100f)
        assertEquals(listOf("press KEY_SPACE"), sent)
        tap(100f)
        assertEquals(listOf("press KEY_SPACE", "release KEY_SPACE"), sent)
        sent.clear()
        touch(MotionEvent.ACTION_DOWN, 500f)
        touch(MotionEvent.ACTION_MOVE, 510f, 255f)
        touch(MotionEvent.ACTION_UP, 510f, 255f)
        assertEquals(listOf("press KEY_E", "move 10 5", "release KEY_E"), sent)
    }

    @Test
    fun aRangeButtonSendsTheKeyUnderTheFingerAndScrollsWhereItIsDragged() {
        // Five letters from A across the middle: C under the finger, then one key's drag to the
        // right lets it go and brings B to the middle.
        show("""{"type":"RANGE_BUTTON","x":0.5,"y":0.5}""")
        touch(MotionEvent.ACTION_DOWN, 500f)
        touch(MotionEvent.ACTION_MOVE, 540f)
        touch(MotionEvent.ACTION_UP, 540f)
        tap(500f)
        assertEquals(listOf("press KEY_C", "release KEY_C", "press KEY_B", "release KEY_B"), sent)
    }

    private fun shooter(settings: String) = show("""{"type":"SHOOTER_MODE","shooter":{$settings}}""")

    private fun drag(fromX: Float, toX: Float, toY: Float = 250f) {
        touch(MotionEvent.ACTION_DOWN, fromX)
        touch(MotionEvent.ACTION_MOVE, toX, toY)
        touch(MotionEvent.ACTION_UP, toX, toY)
    }

    @Test
    fun shooterModeMovesLeftOfItsSplitWithKeysTheSprintRingOrTheLeftStick() {
        val sticks = mutableListOf<String>()
        view.onGamepad = { sticks += "%.2f %.2f".format(it.thumbLX, it.thumbLY + 0f) }
        shooter(""""movementType":"arrow_keys","movementZoneSplit":0.3,"outerRingSprintEnabled":true,"outerRingSprintThreshold":0.9""")
        // Up by half the stick, then to its edge, which sprints; right of the split is the look zone.
        touch(MotionEvent.ACTION_DOWN, 200f)
        touch(MotionEvent.ACTION_MOVE, 200f, 232f)
        touch(MotionEvent.ACTION_MOVE, 200f, 214f)
        touch(MotionEvent.ACTION_UP, 200f, 214f)
        drag(400f, 400f, 200f)
        assertEquals(listOf("press KEY_UP", "press KEY_SHIFT_L", "release KEY_UP", "release KEY_SHIFT_L", "move 0 -50"), sent)

        // On the left stick, a push within the deadzone holds it still, one past it leans in
        // proportion, and lifting the finger centres it.
        sent.clear()
        shooter(""""movementType":"gamepad_left_stick","movementJoystickDeadzone":0.2""")
        touch(MotionEvent.ACTION_DOWN, 200f)
        touch(MotionEvent.ACTION_MOVE, 205f)
        touch(MotionEvent.ACTION_MOVE, 224.48f)
        touch(MotionEvent.ACTION_UP, 224.48f)
        assertEquals(listOf("0.00 0.00", "0.60 0.00", "0.00 0.00"), sticks)
        assertEquals(emptyList<String>(), sent)
    }

    @Test
    fun shooterModeLooksAsItsSettingsSayAndItsMouseButtonsClickAndScroll() {
        // Twice as fast across, inverted up and down; moves under the deadzone don't look.
        shooter(""""lookSensitivityX":2,"invertLookY":true,"lookDeadzone":3""")
        touch(MotionEvent.ACTION_DOWN, 800f)
        touch(MotionEvent.ACTION_MOVE, 802f)
        touch(MotionEvent.ACTION_MOVE, 812f, 260f)
        touch(MotionEvent.ACTION_UP, 812f, 260f)
        assertEquals(listOf("move 20 -10"), sent)

        // Acceleration adds up to its scale to a move as fast as the reference (40 px).
        sent.clear()
        shooter(""""mouseAccelerationEnabled":true,"mouseAccelerationScale":1,"mouseAccelerationGamma":1""")
        drag(600f, 640f)
        assertEquals(listOf("move 80 0"), sent)

        // The buttons sit at the bottom right, 54 px each: left, wheel, right.
        sent.clear()
        val buttons = mutableListOf<String>()
        view.inputSink = {
            object : XServer.InputEventSink {
                override fun pointerMove(x: Int, y: Int) = Unit
                override fun pointerMoveDelta(dx: Int, dy: Int) = Unit
                override fun pointerButton(button: Pointer.Button, pressed: Boolean) { buttons += "$button $pressed" }
                override fun keyPress(xKeycode: XKeycode, keysym: Int) = Unit
                override fun keyRelease(xKeycode: XKeycode) = Unit
            }
        }
        shooter(""""virtualMouseButtonsEnabled":true""")
        tap(850f, 460f)
        touch(MotionEvent.ACTION_DOWN, 900f, 460f)
        touch(MotionEvent.ACTION_MOVE, 900f, 420f)
        touch(MotionEvent.ACTION_UP, 900f, 420f)
        assertEquals(
            listOf("BUTTON_LEFT true", "BUTTON_LEFT false", "BUTTON_SCROLL_UP true", "BUTTON_SCROLL_UP false", "BUTTON_SCROLL_UP true", "BUTTON_SCROLL_UP false"),
            buttons,
        )
    }
}
