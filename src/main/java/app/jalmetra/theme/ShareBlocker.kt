package app.jalmetra.theme

/** Reasons a theme cannot be shared. */
enum class ShareBlocker {
    /**
     * Declaration order sets the ordinals and the order of entries.
     */
    TOO_LARGE,
    EMPTY,
}
