/*
 * Bit flags for gamescope features, tested against a mask of advertised features.
 */
package app.jalmetra.display

enum class GamescopeFeature(val mask: Int) {
    LOOK(1 shl 6),
    SGSR_FILTER(1 shl 9);

    companion object {
        fun advertised(mask: Int, feature: GamescopeFeature): Boolean =
            (mask and feature.mask) != 0
    }
}
