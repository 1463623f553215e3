package app.jalmetra.theme.sound

/**
 * User sound choices: whether sound effects and the music layer are on, their
 * volumes (0.0–1.0) and which pack each layer plays (null for none).
 */
data class SoundSettings(
    val enabled: Boolean = false,
    val volume: Float = 0.6f,
    val activePackId: String? = null,
    val musicEnabled: Boolean = false,
    val musicVolume: Float = 0.4f,
    val activeMusicPackId: String? = null,
)
