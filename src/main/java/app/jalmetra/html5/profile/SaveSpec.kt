package app.jalmetra.html5.profile

import kotlinx.serialization.Serializable

/** Save-persistence spec of an app profile. */
@Serializable
data class SaveSpec(
    /** Sync sub-spec. Defaults to a [SaveSyncSpec] with all of its own
     * defaults; may be `null`.
     */
    val sync: SaveSyncSpec? = SaveSyncSpec(),
)
