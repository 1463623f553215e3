/*
 * Sorts map entries so those whose lower-cased key is in globalFonts come first; any other pair
 * compares equal.
 */
package app.jalmetra.theme

import java.util.Locale

/** Puts entries whose lower-cased key is one of [globalFonts] first. */
internal class FontPriorityComparator<T>(
    private val globalFonts: HashSet<String>,
) : Comparator<MutableMap.MutableEntry<String, String>> {
    override fun compare(
        a: MutableMap.MutableEntry<String, String>,
        b: MutableMap.MutableEntry<String, String>,
    ): Int {
        // Swapped arguments make true sort first: a in the set and b not gives
        // compareValues(false, true) = -1.
        return compareValues(
            b.key.lowercase(Locale.ROOT) in globalFonts,
            a.key.lowercase(Locale.ROOT) in globalFonts,
        )
    }
}
