package app.jalmetra.powercontrol.profiles

/** The default power profiles, by the names they show. */
enum class PerformancePreset(val displayName: String) {
    POWER_SAVE("Power save"),
    BALANCED("Balanced"),
    PERFORMANCE("Performance"),
    ON_DEMAND("On demand"),
    WALT("WALT"),
}
