package app.jalmetra.shadercache

import java.io.File

/**
 * Orders by modification time, oldest first, newest last.
 */
class FileLastModifiedComparator : Comparator<File> {
    /**
     * A missing file reports 0 from lastModified, so it sorts first.
     */
    override fun compare(a: File, b: File): Int = a.lastModified().compareTo(b.lastModified())
}
