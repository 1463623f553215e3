package app.jalmetra.utils

// Wincomponent names mapped from redist dependencies, and the dependencies
// that had no mapping.
data class RedistMapping(
    val components: Set<String>,
    val unmapped: List<String>,
)
