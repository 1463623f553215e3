/*
 * Orders map entries with a given comparator and, only where it returns 0, by string value
 * descending.
 */
package app.jalmetra.theme

/** Falls back to ordering by value, descending, when [comparator] ties. */
internal class ThenByValueComparator<T>(
    private val comparator: Comparator<MutableMap.MutableEntry<String, String>>,
) : Comparator<MutableMap.MutableEntry<String, String>> {
    override fun compare(
        a: MutableMap.MutableEntry<String, String>,
        b: MutableMap.MutableEntry<String, String>,
    ): Int {
        val primary = comparator.compare(a, b)
        // Swapped arguments reverse the order: values "a" and "b" give compareValues("b", "a") >
        // 0, so "b" sorts first.
        return if (primary != 0) primary else compareValues(b.value, a.value)
    }
}
