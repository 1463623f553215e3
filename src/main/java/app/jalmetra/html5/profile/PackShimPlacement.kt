package app.jalmetra.html5.profile

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Where a pack's shim is wired relative to the injected sources.
 *
 * - [NONE] — no shim is wired.
 * - [APPEND] — wired after the injected sources.
 * - [PREPEND] — wired before the injected sources.
 */
@Serializable
enum class PackShimPlacement {
    /**
     * Stored values are these lowercase names, so renaming a constant leaves serialized data
     * unchanged.
     */
    @SerialName("none") NONE,
    @SerialName("append") APPEND,
    @SerialName("prepend") PREPEND,
}
