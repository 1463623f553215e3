/*
 * Orders files by their names read as numbers, largest first; names that are not numbers count as
 * zero.
 */
package app.jalmetra.service.ubisoft

import java.io.File

private class SaveFolderNumberDescending : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        compareValues(b.name.toLongOrNull() ?: 0L, a.name.toLongOrNull() ?: 0L)
}
