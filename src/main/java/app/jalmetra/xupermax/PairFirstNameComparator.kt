/*
 * Orders pairs by their first string ignoring case, so "b" and "B" compare equal.
 */
package app.jalmetra.xupermax

import kotlin.Pair

class PairFirstNameComparator : Comparator<Pair<String, *>> {
    override fun compare(a: Pair<String, *>, b: Pair<String, *>) =
        compareValues(a.first.lowercase(), b.first.lowercase())
}
