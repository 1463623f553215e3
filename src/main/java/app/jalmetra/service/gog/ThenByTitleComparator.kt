/*
 * Orders items by a prior comparator and breaks its ties by comparing the items' titles.
 */
package app.jalmetra.service.gog

import java.util.Comparator

/**
 * Comparator composite: applies [previousComparator] first and then
 * [titleComparator] on [GogDlcOption.title].
 */
internal class ThenByTitleComparator<T>(
    private val previousComparator: Comparator<T>,
    private val titleComparator: Comparator<String>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val c = previousComparator.compare(a, b)
        if (c != 0) return c
        // Only ties reach these casts, so T must be GogDlcOption or a subtype when the prior
        // comparator returns 0.
        return titleComparator.compare((a as GogDlcOption).title, (b as GogDlcOption).title)
    }
}
