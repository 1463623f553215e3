package app.jalmetra.utils

import java.util.Comparator
import kotlin.comparisons.compareValues

// Entries whose name ends in ".exe" sort first.
internal class NestedFamilyComparator : Comparator<Pair<String, *>> {
    /**
     * Only ".exe" (any case) versus anything else counts. All other pairs compare equal, so a
     * stable sort keeps their order.
     */
    override fun compare(a: Pair<String, *>, b: Pair<String, *>): Int = compareValues((if (a.first.endsWith(".exe", true)) 0 else 1), (if (b.first.endsWith(".exe", true)) 0 else 1))
}
