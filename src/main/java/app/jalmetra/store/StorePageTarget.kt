/*
 * Describes how to open a game's store page: either native store candidates with a canonical web
 * URL to fall back on, or that web URL alone.
 */
package app.jalmetra.store

import app.jalmetra.data.GameSource

sealed interface StorePageTarget {
    val source: GameSource
    val canonicalWebUrl: String

    data class NativeWithWebFallback(
        override val source: GameSource,
        override val canonicalWebUrl: String,
        val nativeCandidates: List<NativeStoreTarget>,
    ) : StorePageTarget

    data class WebOnly(
        override val source: GameSource,
        override val canonicalWebUrl: String,
    ) : StorePageTarget
}
