package app.jalmetra.ui.screen.xserver

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import app.jalmetra.data.GyroSettings
import com.winlator.inputcontrols.GamepadState
import com.winlator.xserver.XServer
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.sign
import kotlin.math.sqrt

/** At sensitivity 1, a degree the device turns moves the mouse this many pixels. */
private const val PIXELS_PER_DEGREE = 8f

/** At sensitivity 1, a turn this fast (degrees a second) pushes a stick all the way. */
private const val STICK_FULL_RATE = 180f

/**
 * Turns the device's turns into aim, as [settings] say: the mouse ([mouse]) or a stick of the
 * virtual gamepad ([gamepad]). Rates and gravity come in the screen's axes: right, up and out of
 * the screen. An activation mode other than always on follows the gyro's control ([control]).
 */
class GyroReader(
    private val settings: GyroSettings,
    private val mouse: () -> XServer.InputEventSink?,
    private val gamepad: (GamepadState) -> Unit,
) : SensorEventListener {
    /** A touch is aiming: with input priority 1 the gyro pauses meanwhile. */
    var touchAiming = false

    /** The screen's rotation ([Surface.ROTATION_0] …), which maps the device's axes onto it. */
    var rotation = Surface.ROTATION_0
    private var gravity: FloatArray? = null
    private var lastTimestamp = 0L

    // Recent rates (time in ms, turn and pitch in degrees a second) for smoothing.
    private val samples = ArrayDeque<FloatArray>()
    private var restX = 0f
    private var restY = 0f
    private val state = GamepadState()
    private val stickOutput get() = settings.target != 3
    private val tiltActive get() = stickOutput && settings.tiltSteeringEnabled
    private var controlHeld = false
    private var toggledOn = false
    private val active get() = settings.mode != 0 && !(settings.inputPriority == 1 && touchAiming) && when (settings.activationMode) {
        1 -> controlHeld
        2 -> toggledOn
        3 -> !controlHeld
        else -> true
    }

    /** The gyro's control [pressed] or released: held, it turns the gyro on (1) or off (3); each press toggles it (2). */
    fun control(pressed: Boolean) {
        if (pressed && !controlHeld) toggledOn = !toggledOn
        controlHeld = pressed
    }

    override fun onSensorChanged(event: SensorEvent) {
        val axes = screenAxes(event.values[0], event.values[1], event.values[2])
        when (event.sensor.type) {
            Sensor.TYPE_GRAVITY -> gravity(axes)
            Sensor.TYPE_GYROSCOPE -> {
                val dt = if (lastTimestamp == 0L) 0f else (event.timestamp - lastTimestamp) / 1e9f
                lastTimestamp = event.timestamp
                rates(axes, dt, event.timestamp / 1_000_000)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit

    private fun screenAxes(x: Float, y: Float, z: Float) = when (rotation) {
        Surface.ROTATION_90 -> floatArrayOf(y, -x, z)
        Surface.ROTATION_180 -> floatArrayOf(-x, -y, z)
        Surface.ROTATION_270 -> floatArrayOf(-y, x, z)
        else -> floatArrayOf(x, y, z)
    }

    /** Gravity as the accelerometer feels it, pointing up: tilt steering reads the device's roll from it. */
    fun gravity(up: FloatArray) {
        gravity = up
        if (!tiltActive || !active) return
        // Rolled right, the world's up leans to the screen's left.
        val degrees = Math.toDegrees(atan2(-up[0], up[1]).toDouble()).toFloat()
        val x = ((abs(degrees) - settings.tiltDeadzoneDegrees) / (settings.tiltFullScaleDegrees - settings.tiltDeadzoneDegrees)).coerceIn(0f, 1f)
        stick(sign(degrees) * x * if (settings.invertX) -1 else 1, 0f)
    }

    /** Turn rates (radians a second, screen axes) over [dt] seconds, at [timeMs]. */
    fun rates(omega: FloatArray, dt: Float, timeMs: Long) {
        if (!active) {
            val held = if (settings.target == 1) state.thumbLX != 0f || state.thumbLY != 0f else state.thumbRX != 0f || state.thumbRY != 0f
            if (stickOutput && held) stick(0f, 0f)
            return
        }
        if (tiltActive) return
        val (r, u, z) = omega.map { Math.toDegrees(it.toDouble()).toFloat() }
        val up = gravity?.let { g -> sqrt(g[0] * g[0] + g[1] * g[1] + g[2] * g[2]).takeIf { it > 0f }?.let { n -> g.map { it / n } } }
        // A turn to the left is a positive rotation about the axis it turns around.
        var turn = when (settings.conversionStyle) {
            1 -> z
            2 -> u + z
            3 -> up?.let { g -> hypot(g[1], g[2]).takeIf { it > 0f }?.let { (u * g[1] + z * g[2]) / it } } ?: u
            4 -> up?.let { g -> r * g[0] + u * g[1] + z * g[2] } ?: u
            else -> u
        }
        var pitch = r
        // Steadying: turns slower than the threshold count for less, the slowest for nothing.
        val speed = hypot(turn, pitch)
        if (settings.steadyingDegreesPerSecond > 0f && speed < settings.steadyingDegreesPerSecond) {
            val keep = speed / settings.steadyingDegreesPerSecond
            turn *= keep
            pitch *= keep
        }
        samples.addLast(floatArrayOf(timeMs.toFloat(), turn, pitch))
        while (samples.size > 1 && timeMs - samples.first()[0] > settings.smoothingMilliseconds) samples.removeFirst()
        val x = -samples.map { it[1] }.average().toFloat() * settings.sensitivity * if (settings.invertX) -1 else 1
        val y = -samples.map { it[2] }.average().toFloat() * settings.sensitivity * settings.verticalScale * if (settings.invertY) -1 else 1
        if (stickOutput) {
            stick(x / STICK_FULL_RATE, -y / STICK_FULL_RATE)
        } else {
            restX += x * dt * PIXELS_PER_DEGREE
            restY += y * dt * PIXELS_PER_DEGREE
            val dx = restX.toInt()
            val dy = restY.toInt()
            restX -= dx
            restY -= dy
            if (dx != 0 || dy != 0) mouse()?.pointerMoveDelta(dx, dy)
        }
    }

    // A stick pushed at all is pushed past the anti-deadzone.
    private fun stick(x: Float, y: Float) {
        fun out(v: Float) = if (v == 0f) 0f else sign(v) * (settings.stickAntiDeadzone + (1 - settings.stickAntiDeadzone) * abs(v).coerceAtMost(1f))
        if (settings.target == 1) {
            state.thumbLX = out(x)
            state.thumbLY = out(y)
        } else {
            state.thumbRX = out(x)
            state.thumbRY = out(y)
        }
        gamepad(state)
    }

    /** Listens to [sensorManager]'s gyroscope and gravity while the gyro is on; returns the stop. */
    fun listen(sensorManager: SensorManager): () -> Unit {
        if (settings.mode == 0) return {}
        listOf(Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY).mapNotNull { sensorManager.getDefaultSensor(it) }
            .forEach { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        return { sensorManager.unregisterListener(this) }
    }
}
