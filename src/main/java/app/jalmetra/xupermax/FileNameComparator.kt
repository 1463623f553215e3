/*
 * Orders files by name case-sensitively, so "Zeta" sorts before "alpha".
 */
package app.jalmetra.xupermax

import java.io.File

class FileNameComparator : Comparator<File> {
    override fun compare(a: File, b: File) = compareValues(a.name, b.name)
}
