package app.jalmetra.theme

/**
 * A theme from the community grid.
 */
data class CommunityTheme(
    /** Theme id. */
    val id: String,

    /** Display name shown on the card. */
    val name: String,

    /** One-line pitch, if any. */
    val description: String? = null,

    /** Author's display name. */
    val authorName: String? = null,

    /** Version number of this theme. */
    val version: Int = 1,

    /** Download count. */
    val downloads: Int = 0,

    /** Size in bytes. */
    val sizeBytes: Long = 0L,

    /** Theme used for the card preview. */
    val preview: ThemeSpec? = null,

    /** Published by the current user. */
    val mine: Boolean = false,

    /** Timestamp of last edit. */
    val updatedAt: String? = null,

    /** Hidden by a moderator. */
    val hidden: Boolean = false,

    /** Short reason the theme is hidden. */
    val hiddenReason: String? = null,
)
