/*
 * Orders ids by their value in the map, and ids missing from the map sort after all mapped ones.
 */
package app.jalmetra.workshop

import kotlin.comparisons.compareValues

private class ModOrderComparator<T>(
    private val orderByRainWorldId: LinkedHashMap<String, Int>,
) : Comparator<String> {
    override fun compare(a: String, b: String): Int = compareValues(
        orderByRainWorldId[a] ?: Int.MAX_VALUE,
        orderByRainWorldId[b] ?: Int.MAX_VALUE,
    )
}
