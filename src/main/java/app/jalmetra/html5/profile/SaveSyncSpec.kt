package app.jalmetra.html5.profile

import kotlinx.serialization.Serializable

/** Sync part of a [SaveSpec]; nothing in the tree reads its fields yet, so it keeps none. */
@Serializable
class SaveSyncSpec
