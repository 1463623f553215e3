/*
 * Sorts files by name, case-sensitively, so "B.txt" comes before "a.txt".
 */
package app.jalmetra.utils

import java.io.File
import java.util.Comparator

private val FileNameComparator = Comparator<File> { a, b -> a.name.compareTo(b.name) }
