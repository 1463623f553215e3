/*
 * Feeds single touches and two-finger gestures to a `TouchGestureReader` and records, as strings,
 * what the reader sends to its X server sink. The tests call `update`, `holdWait`, `hold` and `up`
 * themselves with made-up timestamps, and they call `hold` where a timer would fire. A test that
 * reuses a reader clears the log between cases, while the reader keeps its own state across them.
 * `update` takes the finger count, a position, the fingers' spread and a time in milliseconds.
 */
package app.jalmetra.ui.screen.xserver

import app.jalmetra.data.TouchGestureConfig
import com.winlator.container.Container
import com.winlator.xserver.Pointer
import com.winlator.xserver.XKeycode
import com.winlator.xserver.XServer
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

/** How touches become the X server's pointer input. */
class TouchGestureReaderTest {
    /**
     * One entry per sink call, in the order the reader made them.
     */
    private val input = mutableListOf<String>()
    private val sink = object : XServer.InputEventSink {
        override fun pointerMove(x: Int, y: Int) { input += "move $x $y" }
        override fun pointerMoveDelta(dx: Int, dy: Int) { input += "delta $dx $dy" }
        // The prefix is dropped from button names, so entries read "RIGHT true", "LEFT false",
        // "SCROLL_DOWN true" and so on.
        override fun pointerButton(button: Pointer.Button, pressed: Boolean) { input += "${button.name.removePrefix("BUTTON_")} $pressed" }
        override fun keyPress(xKeycode: XKeycode, keysym: Int) = Unit
        override fun keyRelease(xKeycode: XKeycode) = Unit
    }

    /**
     * The reader gets its sink through a lambda, and here that lambda always returns the recording
     * sink.
     */
    private fun reader(config: TouchGestureConfig = TouchGestureConfig()) = TouchGestureReader(config) { sink }

    /**
     * One finger down and up 50 ms later, which is shorter than any hold wait tested here.
     */
    private fun TouchGestureReader.tap(x: Float, y: Float, time: Long) {
        update(1, x, y, 0f, time)
        up(time + 50)
    }

    @Test
    fun aHeldFingerClicksOrKeepsItsButtonDownAsSetAndAMoveFirstIsNoHold() {
        val holding = reader(TouchGestureConfig(longPressMouseBehavior = TouchGestureConfig.BEHAVIOR_HOLD))
        holding.update(1, 100f, 100f, 0f, 0)
        // Right after the finger lands, the reader asks to wait 500 ms before a hold.
        assertEquals(500L, holding.holdWait(0))
        // Called by the test as the 500 ms wait would, before the finger moves at 600.
        holding.hold()
        holding.update(1, 150f, 100f, 0f, 600)
        holding.up(700)
        // In hold mode the right button goes down at the hold, stays down while the finger moves
        // to 150,100 and comes up with the finger.
        assertEquals(listOf("move 100 100", "RIGHT true", "move 150 100", "RIGHT false"), input)

        input.clear()
        val clicking = reader()
        clicking.update(1, 100f, 100f, 0f, 0)
        clicking.hold()
        clicking.up(700)
        // In the default mode the hold is a right click: press and release, with no move in
        // between.
        assertEquals(listOf("move 100 100", "RIGHT true", "RIGHT false"), input)

        // A finger that moved past the threshold drags the cursor instead, with no hold or tap.
        input.clear()
        // The reader is reused, so the log was cleared before this case.
        clicking.update(1, 100f, 100f, 0f, 0)
        // 30 pixels right within 100 ms counts as a move, not a hold.
        clicking.update(1, 130f, 100f, 0f, 100)
        // `Long.MAX_VALUE` means no hold is pending any more.
        assertEquals(Long.MAX_VALUE, clicking.holdWait(100))
        clicking.up(700)
        // Only the cursor follows the finger: there is no button event at all.
        assertEquals(listOf("move 130 100"), input)
    }

    @Test
    fun aSecondTapWithinTheDelayLandsWhereTheFirstDidAndAThirdDoesNot() {
        val reader = reader()
        // Taps at 0, 200, 400 and 2000 ms.
        reader.tap(100f, 100f, 0)
        // Within the delay and 8 pixels away, this tap is placed at the first tap's 100,100.
        reader.tap(108f, 104f, 200)
        // Another 200 ms later, this third tap is sent at its own position, 116,100.
        reader.tap(116f, 100f, 400)
        // 1600 ms after the last tap, well outside the delay.
        reader.tap(50f, 50f, 2000)
        assertEquals(
            listOf("move 100 100", "move 100 100", "move 116 100", "move 50 50"),
            input.filter { it.startsWith("move") },
        )
        // Four taps, each a left press and a release, give 8 LEFT events.
        assertEquals(8, input.count { it.startsWith("LEFT") })
        // Hold mouse button while touching: the button is down while the finger is, and no tap follows.
        input.clear()
        val touching = reader(TouchGestureConfig(holdMouseButtonWhileTouchingEnabled = true, holdMouseButtonWhileTouchingAction = TouchGestureConfig.ACTION_RIGHT_CLICK))
        touching.tap(10f, 10f, 0)
        // The button is pressed when the finger lands and released when it lifts, and no tap click
        // is added after it.
        assertEquals(listOf("move 10 10", "RIGHT true", "RIGHT false"), input)
    }

    @Test
    fun twoFingersTapScrollDragAndPinchAsSet() {
        // Pinch is off by default, so this reader turns it on for the last case.
        val reader = reader(TouchGestureConfig(pinchEnabled = true))
        reader.update(1, 100f, 100f, 0f, 0)
        // A second finger joins 10 ms later, 40 pixels from the first.
        reader.update(2, 100f, 100f, 40f, 10)
        reader.update(1, 100f, 100f, 0f, 60)
        reader.up(70)
        // The second finger lifts at 60 and the first at 70, so the whole gesture is a two-finger
        // tap: a right click with no cursor move.
        assertEquals(listOf("RIGHT true", "RIGHT false"), input)

        // Fingers going up 90 pixels scroll two steps down.
        input.clear()
        // Two fingers start at y 200 and move to y 110 within 100 ms.
        reader.update(2, 100f, 200f, 40f, 0)
        reader.update(2, 100f, 110f, 40f, 100)
        reader.up(200)
        // 90 pixels of travel make two wheel steps, each a press and a release.
        assertEquals(listOf("SCROLL_DOWN true", "SCROLL_DOWN false", "SCROLL_DOWN true", "SCROLL_DOWN false"), input)

        // Two fingers set to drag hold the left button from where they went down.
        input.clear()
        // `PAN_DRAG` turns two-finger movement into a left-button drag instead of a scroll.
        val dragging = reader(TouchGestureConfig(twoFingerDragAction = TouchGestureConfig.PAN_DRAG))
        dragging.update(2, 100f, 100f, 40f, 0)
        dragging.update(2, 150f, 100f, 40f, 100)
        dragging.up(200)
        // The cursor goes to where the fingers landed, the left button goes down and follows them
        // to 150,100, and it comes up when they lift.
        assertEquals(listOf("move 100 100", "LEFT true", "move 150 100", "LEFT false"), input)

        // Fingers going 50 pixels apart turn the wheel up once.
        input.clear()
        // Same position both times. Only the spread changes, from 40 to 90.
        reader.update(2, 100f, 100f, 40f, 0)
        reader.update(2, 100f, 100f, 90f, 100)
        reader.up(200)
        // Spreading by 50 pixels gives one scroll-up step, with no cursor move.
        assertEquals(listOf("SCROLL_UP true", "SCROLL_UP false"), input)
    }

    @Test
    fun aContainerWithAnUnreadableConfigGetsTheDefaults() {
        // A bare container with id "1", rooted at the working directory, that holds only the one
        // extra set below.
        val container = Container("1", File("."))
        container.putExtra(TouchGestureConfig.EXTRA, "{not json")
        // Comparing with a fresh `TouchGestureConfig()` shows that the unreadable JSON gives every
        // field its default.
        assertEquals(TouchGestureConfig(), TouchGestureConfig.of(container))
    }
}
