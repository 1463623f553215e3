package app.jalmetra.optimize

import java.io.File

/**
 * Filesystem roots of a game: install dir, Wine prefix, user home, and the
 * Steam account id when known.
 */
data class PathRoots(
    val install: File?,
    val prefix: File?,
    val userHome: File?,
    val steamAccountId: Long? = null,
)
