package app.jalmetra.data

import com.winlator.container.Container
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * How the device's gyroscope aims in a game session, kept per container. [target] is what it moves
 * (1 left stick, 2 right stick, 3 mouse); [mode] is 0 while the gyro is off, else the target.
 * [activationMode]: 0 always on, 1 while a control is held, 2 toggled by it, 3 off while it is held.
 * [conversionStyle]: 0 yaw, 1 roll, 2 yaw and roll, 3 player space, 4 world space.
 * [inputPriority]: 0 gyro and touch add up, 1 the gyro pauses while a touch aims.
 */
@Serializable
data class GyroSettings(
    val target: Int = 3,
    val mode: Int = 0,
    val inputPriority: Int = 0,
    val activationMode: Int = 0,
    val conversionStyle: Int = 0,
    val tiltSteeringEnabled: Boolean = false,
    val tiltFullScaleDegrees: Float = 30f,
    val tiltDeadzoneDegrees: Float = 3f,
    val sensitivity: Float = 1f,
    val verticalScale: Float = 1f,
    val steadyingDegreesPerSecond: Float = 0f,
    val smoothingMilliseconds: Float = 0f,
    val stickAntiDeadzone: Float = 0f,
    val invertX: Boolean = false,
    val invertY: Boolean = false,
) {
    /** Each value within the range the dialog offers, and the mode following the target. */
    fun normalized() = copy(
        target = target.coerceIn(1, 3),
        mode = if (mode == 0) 0 else target.coerceIn(1, 3),
        inputPriority = inputPriority.coerceIn(0, 1),
        activationMode = activationMode.coerceIn(0, 3),
        conversionStyle = conversionStyle.coerceIn(0, 4),
        tiltFullScaleDegrees = tiltFullScaleDegrees.coerceIn(10f, 60f),
        tiltDeadzoneDegrees = tiltDeadzoneDegrees.coerceIn(0f, tiltFullScaleDegrees.coerceIn(10f, 60f) - 1f),
        sensitivity = sensitivity.coerceIn(0.1f, 4f),
        verticalScale = verticalScale.coerceIn(0.1f, 2f),
        steadyingDegreesPerSecond = steadyingDegreesPerSecond.coerceIn(0f, 10f),
        smoothingMilliseconds = smoothingMilliseconds.coerceIn(0f, 200f),
        stickAntiDeadzone = stickAntiDeadzone.coerceIn(0f, 0.5f),
    )

    /** Keeps these settings as [container]'s; the caller saves the container. */
    fun saveTo(container: Container) = container.putExtra(EXTRA, json.encodeToString(serializer(), normalized()))

    companion object {
        const val EXTRA = "gyroSettings"
        private val json = Json { ignoreUnknownKeys = true }

        /** [container]'s settings, or the defaults where it has none or unreadable ones. */
        fun of(container: Container?): GyroSettings =
            container?.getExtra(EXTRA)?.takeIf { it.isNotEmpty() }
                ?.let { runCatching { json.decodeFromString(serializer(), it).normalized() }.getOrNull() }
                ?: GyroSettings()
    }
}
