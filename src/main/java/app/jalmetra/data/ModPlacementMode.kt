/*
 * Enumerates the three placement modes available for a mod's files.
 */
package app.jalmetra.data

enum class ModPlacementMode {
    SYMLINK,
    COPY,
    OVERWRITE_COPY,
}
