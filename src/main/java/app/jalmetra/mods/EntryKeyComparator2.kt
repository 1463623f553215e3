/*
 * Orders map entries by String key only, the same way EntryKeyComparator does.
 */
package app.jalmetra.mods

import kotlin.comparisons.compareValues

class EntryKeyComparator2<T> : Comparator<Map.Entry<String, T>> {
    override fun compare(a: Map.Entry<String, T>, b: Map.Entry<String, T>) =
        compareValues(a.key, b.key)
}
