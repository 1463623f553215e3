package app.jalmetra.shadercache

import java.io.File

/**
 * Orders .foz files by name.
 */
class FileNameComparator : Comparator<File> {
    /**
     * Compares names by UTF-16 code units, so uppercase sorts before lowercase.
     */
    override fun compare(a: File, b: File): Int = a.name.compareTo(b.name)
}
