/*
 * Orders files by last-modified timestamp, smallest (oldest) first.
 */
package app.jalmetra.shadercache

import java.io.File

private val byLastModified: Comparator<File> = compareBy { it.lastModified() }
