package app.jalmetra.theme

/** Orders pairs by their first value, ascending. */
internal class ReflectionFadeComparator<T> : Comparator<Pair<Double, String?>> {
    override fun compare(a: Pair<Double, String?>, b: Pair<Double, String?>): Int {
        // Only the Double counts, so equal numbers tie whatever the string holds.
        return compareValues(a.first, b.first)
    }
}
