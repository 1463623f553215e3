package app.jalmetra.steamcontroller

/** One action set as it plays: each source's binding, with the surfaces, triggers, gyro and haptics. */
data class ScProfile(
    val name: String = "",
    val buttons: Map<ScSource, Binding> = emptyMap(),
    val surfaces: Map<String, EditAnalog> = emptyMap(),
    val triggers: Map<String, EditTrigger> = emptyMap(),
    val gyro: EditableGyro? = null,
    val haptics: EditableHaptics? = null,
) {
    companion object {
        /** The controller as a gamepad: face buttons, bumpers, menu buttons and stick clicks, and the d-pad. */
        fun default(): ScProfile {
            val buttons = listOf(
                ScSource.A, ScSource.B, ScSource.X, ScSource.Y, ScSource.LEFT_BUMPER, ScSource.RIGHT_BUMPER,
                ScSource.BACK, ScSource.START, ScSource.LEFT_STICK_CLICK, ScSource.RIGHT_STICK_CLICK,
            ).mapIndexed { i, s -> s to Binding(ScOutput.GamepadButton(i)) } +
                listOf(ScSource.DPAD_UP, ScSource.DPAD_RIGHT, ScSource.DPAD_DOWN, ScSource.DPAD_LEFT)
                    .mapIndexed { i, s -> s to Binding(ScOutput.GamepadDpad(i)) }
            return ScProfile("Default", buttons.toMap())
        }
    }
}

/** A whole config: its action sets by id, the one a session starts in, and the sources each layer defines. */
data class ScConfig(
    val sets: Map<String, ScProfile>,
    val defaultSetId: String,
    val layerSources: Map<String, Set<ScSource>> = emptyMap(),
)
