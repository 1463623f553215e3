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
    fun shooterModeMovesOnTheLeftHalfAndLooksOnTheRightAndARangeButtonScrollsWhereItIsDragged() {
        show("""{"type":"SHOOTER_MODE","movementType":"arrow_keys","lookSensitivity":2}""")
        touch(MotionEvent.ACTION_DOWN, 200f)
        touch(MotionEvent.ACTION_MOVE, 200f, 200f)
        touch(MotionEvent.ACTION_UP, 200f, 200f)
        touch(MotionEvent.ACTION_DOWN, 800f)
        touch(MotionEvent.ACTION_MOVE, 810f)
        touch(MotionEvent.ACTION_UP, 810f)
        assertEquals(listOf("press KEY_UP", "release KEY_UP", "move 20 0"), sent)

        // Five letters from A across the middle: C under the finger, then one key's drag to the
        // right lets it go and brings B to the middle.
        sent.clear()
        show("""{"type":"RANGE_BUTTON","x":0.5,"y":0.5}""")
        touch(MotionEvent.ACTION_DOWN, 500f)
        touch(MotionEvent.ACTION_MOVE, 540f)
        touch(MotionEvent.ACTION_UP, 540f)
        tap(500f)
        assertEquals(listOf("press KEY_C", "release KEY_C", "press KEY_B", "release KEY_B"), sent)
    }
}
