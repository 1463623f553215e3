/*
 * Orders files by name using case-sensitive String comparison, ignoring their paths.
 */
package app.jalmetra.theme

import java.io.File

import kotlin.comparisons.compareValues

class LoadLockedComparator : Comparator<File> {
	/**
	 * Uppercase letters sort before lowercase, so "B" precedes "a".
	 */
	override fun compare(a: File, b: File): Int = compareValues(a.name, b.name)
}
