package app.jalmetra.theme.sound

/**
 * Where an installed sound pack came from: its store id and store version,
 * both null when unknown.
 */
data class SoundPackOrigin(
    val storeId: String? = null,
    val storeVersion: String? = null,
)
