package app.jalmetra.theme

import kotlin.comparisons.compareValues

/** Orders custom entries before the others. */
class LoadAllLockedComparator : Comparator<ThemeManager.Entry> {
	/**
	 * False sorts before true, so negating puts custom entries first; equal flags compare as 0.
	 */
	override fun compare(a: ThemeManager.Entry, b: ThemeManager.Entry): Int = compareValues(!a.custom, !b.custom)
}
