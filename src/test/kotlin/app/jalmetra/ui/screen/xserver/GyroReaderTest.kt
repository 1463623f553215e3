package app.jalmetra.ui.screen.xserver

import app.jalmetra.data.GyroSettings
import com.winlator.inputcontrols.GamepadState
import com.winlator.xserver.Pointer
import com.winlator.xserver.XKeycode
import com.winlator.xserver.XServer
import org.junit.Assert.assertEquals
import org.junit.Test

/** How the device's turns become aim. */
class GyroReaderTest {
    private val moves = mutableListOf<String>()
    private val sticks = mutableListOf<String>()
    private val mouse = object : XServer.InputEventSink {
        override fun pointerMove(x: Int, y: Int) = Unit
        override fun pointerMoveDelta(dx: Int, dy: Int) { moves += "$dx $dy" }
        override fun pointerButton(button: Pointer.Button, pressed: Boolean) = Unit
        override fun keyPress(xKeycode: XKeycode, keysym: Int) = Unit
        override fun keyRelease(xKeycode: XKeycode) = Unit
    }

    private fun reader(settings: GyroSettings) = GyroReader(settings.copy(mode = settings.target), { mouse }) { state: GamepadState ->
        sticks += String.format(java.util.Locale.ROOT, "%.2f %.2f %.2f %.2f", state.thumbLX, state.thumbLY, state.thumbRX, state.thumbRY)
    }

    // Degrees a second as the reader takes them: radians a second about the screen's right, up and out axes.
    private fun rad(r: Float, u: Float, z: Float) = floatArrayOf(r, u, z).map { Math.toRadians(it.toDouble()).toFloat() }.toFloatArray()

    @Test
    fun theStyleChoosesTheAxisAndSlowTurnsAreSteadiedAndSmoothed() {
        // Yaw: a turn about the up axis; pitch up moves the mouse up, scaled vertically.
        reader(GyroSettings(verticalScale = 0.5f)).rates(rad(10f, 10f, 50f), 1f, 0)
        // Roll: only the turn about the screen's normal.
        reader(GyroSettings(conversionStyle = 1)).rates(rad(0f, 10f, 10f), 1f, 0)
        // World space: about gravity's axis, here the screen's normal (the device lies flat).
        reader(GyroSettings(conversionStyle = 4)).run {
            gravity(floatArrayOf(0f, 0f, 9.8f))
            rates(rad(0f, 10f, -10f), 1f, 0)
        }
        // Steadying at 20°/s: a 10°/s turn counts half.
        reader(GyroSettings(steadyingDegreesPerSecond = 20f)).rates(rad(0f, 10f, 0f), 1f, 0)
        assertEquals(listOf("-80 -40", "-80 0", "80 0", "-40 0"), moves)

        // Smoothing over 100 ms averages the turn with the one before; older ones drop out.
        moves.clear()
        reader(GyroSettings(smoothingMilliseconds = 100f)).run {
            rates(rad(0f, 10f, 0f), 0f, 0)
            rates(rad(0f, 30f, 0f), 1f, 50)
            rates(rad(0f, 30f, 0f), 1f, 200)
        }
        assertEquals(listOf("-160 0", "-240 0"), moves)
    }

    @Test
    fun aStickGetsTheTurnPastItsAntiDeadzoneOrTheTiltPastItsDeadzone() {
        reader(GyroSettings(target = 2, stickAntiDeadzone = 0.2f, invertY = true)).rates(rad(-90f, -90f, 0f), 1f, 0)
        // Rolled 20° right, with a 10° deadzone and 30° for a full push: half way, on the left stick.
        reader(GyroSettings(target = 1, tiltSteeringEnabled = true, tiltDeadzoneDegrees = 10f, tiltFullScaleDegrees = 30f)).run {
            val roll = Math.toRadians(20.0)
            gravity(floatArrayOf(-Math.sin(roll).toFloat(), Math.cos(roll).toFloat(), 0f))
            rates(rad(0f, 90f, 0f), 1f, 0)
        }
        assertEquals(listOf("0.00 0.00 0.60 0.60", "0.50 0.00 0.00 0.00"), sticks)
    }

    @Test
    fun theGyroWaitsForATouchThatAimsFirstAndForAControlItsActivationNeeds() {
        reader(GyroSettings(inputPriority = 1)).run {
            touchAiming = true
            rates(rad(0f, 10f, 0f), 1f, 0)
            touchAiming = false
            rates(rad(0f, 10f, 0f), 1f, 0)
        }
        GyroReader(GyroSettings(), { mouse }) {}.rates(rad(0f, 10f, 0f), 1f, 0)
        assertEquals(listOf("-80 0"), moves)

        // While held (1), toggled (2), off while held (3): whether a turn aims after each press or release of the control.
        listOf(1, 2, 3).forEach { activation ->
            moves.clear()
            val aimed = reader(GyroSettings(activationMode = activation)).run {
                listOf(null, true, false, true, false).joinToString("") { pressed ->
                    pressed?.let(::control)
                    val before = moves.size
                    rates(rad(0f, 10f, 0f), 1f, 0)
                    if (moves.size > before) "1" else "0"
                }
            }
            assertEquals(mapOf(1 to "01010", 2 to "01100", 3 to "10101")[activation], aimed)
        }
    }
}
