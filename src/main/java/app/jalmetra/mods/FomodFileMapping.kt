/*
 * Maps a source path to a destination, with priority and directory flag.
 */
package app.jalmetra.mods

data class FomodFileMapping(
    val source: String,
    val destination: String,
    val priority: Int,
    val directory: Boolean,
)
