package app.jalmetra.data

/** How well a game is known to run on this device and its GPU. */
enum class GameCompatibilityStatus {
    COMPATIBLE,
    GPU_COMPATIBLE,
    RECOMMENDED,
    NOT_COMPATIBLE,
    UNKNOWN,
}
