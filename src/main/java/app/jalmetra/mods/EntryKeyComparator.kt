/*
 * Orders map entries by their String key alone and never compares values.
 */
package app.jalmetra.mods

import kotlin.comparisons.compareValues

class EntryKeyComparator<T> : Comparator<Map.Entry<String, T>> {
    override fun compare(a: Map.Entry<String, T>, b: Map.Entry<String, T>) =
        compareValues(a.key, b.key)
}
