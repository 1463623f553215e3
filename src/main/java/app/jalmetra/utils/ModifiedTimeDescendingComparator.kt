/*
 * Sorts files newest first; files whose time cannot be read report 0 and sort last.
 */
package app.jalmetra.utils

import java.io.File
import java.util.Comparator

private val ModifiedTimeDescending = Comparator<File> { a, b -> b.lastModified().compareTo(a.lastModified()) }
