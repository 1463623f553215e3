package app.jalmetra.workshop

import java.io.File

/**
 * Sorts files by descending absolute path length, so the most deeply nested
 * paths come first.
 */
internal class PathLengthDescendingComparator : Comparator<File> {
    /**
     * Longer path first: "/a/b/c" (6) sorts before "/a/b" (4).
     */
    override fun compare(a: File, b: File): Int =
        b.absolutePath.length.compareTo(a.absolutePath.length)
}
