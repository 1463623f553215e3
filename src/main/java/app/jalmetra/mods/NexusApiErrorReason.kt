package app.jalmetra.mods

/**
 * Cause classification for Nexus API failures.
 */
enum class NexusApiErrorReason {
    AUTHENTICATION,
    FORBIDDEN,
    ADULT_CONTENT_BLOCKED,
    DOWNLOAD_AUTHORIZATION_REQUIRED,
    DOWNLOAD_AUTHORIZATION_INVALID,
    DOWNLOAD_AUTHORIZATION_EXPIRED,
    NOT_FOUND,
    RATE_LIMITED,
    OTHER,
}
