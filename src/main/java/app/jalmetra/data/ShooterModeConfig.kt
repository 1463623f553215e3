package app.jalmetra.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * How a layout's shooter-mode control plays, kept in the control: the screen's left part
 * ([movementZoneSplit]) moves with keys or the left stick, the rest looks with the mouse or the
 * right stick. Joystick behaviours: "fixed" (centred where the zone's first touch landed and kept
 * there), "floating" (centred where each touch lands), "follow" (dragged along past its edge).
 */
@Serializable
data class ShooterModeConfig(
    val movementType: String = "wasd",
    val lookType: String = "mouse",
    val movementZoneSplit: Float = 0.5f,
    val virtualMouseButtonsEnabled: Boolean = false,
    val virtualMouseButtonPosition: String = "bottom_right",
    val virtualMouseButtonsSize: Float = 1f,
    val virtualMouseButtonsOpacity: Float = 0.5f,
    val virtualMouseScrollSensitivity: Float = 1f,
    val buttonLookThroughEnabled: Boolean = false,
    val buttonLookThroughSensitivity: Float = 1f,
    val motionEnabled: Boolean = false,
    val lookSensitivityX: Float = 1f,
    val lookSensitivityY: Float = 1f,
    val invertLookY: Boolean = false,
    val lookSmoothing: Float = 0f,
    val lookDeadzone: Float = 0f,
    val mouseAccelerationEnabled: Boolean = false,
    val mouseAccelerationScale: Float = 0.5f,
    val mouseAccelerationGamma: Float = 1.5f,
    /** null: the overlay's opacity. */
    val joystickOpacity: Float? = null,
    val movementJoystickSize: Float = 1f,
    val movementJoystickBehavior: String = "floating",
    val movementJoystickDeadzone: Float = 0.1f,
    val movementStickSensitivity: Float = 1f,
    val lookJoystickSize: Float = 1f,
    val lookJoystickBehavior: String = "floating",
    val lookJoystickDeadzone: Float = 0.1f,
    val lookStickSensitivity: Float = 1f,
    val outerRingSprintEnabled: Boolean = false,
    /** How far out (of the stick's radius) a push sprints. */
    val outerRingSprintThreshold: Float = 0.9f,
) {
    fun resolvedJoystickOpacity(default: Float) = joystickOpacity ?: default

    fun toJson(): String = json.encodeToString(serializer(), this)

    companion object {
        val MOVEMENT_TYPES = listOf("wasd", "arrow_keys", "gamepad_left_stick")
        val LOOK_TYPES = listOf("mouse", "gamepad_right_stick")
        val MOUSE_BUTTON_POSITIONS = listOf("bottom_right", "right_middle")
        val JOYSTICK_BEHAVIORS = listOf("fixed", "floating", "follow")
        const val MIN_STICK_THRESHOLD = 0.5f
        const val MAX_STICK_THRESHOLD = 1f
        const val MAX_MOUSE_LOOK_ACCELERATION_SCALE = 2f
        const val MIN_MOUSE_LOOK_ACCELERATION_GAMMA = 1f
        const val MAX_MOUSE_LOOK_ACCELERATION_GAMMA = 3f
        private val json = Json { ignoreUnknownKeys = true }

        /** The config [text] holds, or the defaults where it is missing or unreadable. */
        fun fromJson(text: String?): ShooterModeConfig =
            text?.let { runCatching { json.decodeFromString(serializer(), it) }.getOrNull() } ?: ShooterModeConfig()
    }
}
