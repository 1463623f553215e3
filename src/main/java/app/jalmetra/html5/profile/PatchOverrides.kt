package app.jalmetra.html5.profile

import kotlinx.serialization.Serializable

/** One app's entry of the [PatchRegistry]; nothing in the tree reads its fields yet, so it keeps none. */
@Serializable
class PatchOverrides
