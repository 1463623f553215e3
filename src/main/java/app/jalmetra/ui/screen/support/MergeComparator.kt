/*
 * Sorts support messages by id in ascending order using compareValues.
 */
package app.jalmetra.ui.screen.support

import app.jalmetra.api.SupportApi

internal class MergeComparator<T> : Comparator<SupportApi.Message> {
    override fun compare(a: SupportApi.Message, b: SupportApi.Message): Int = compareValues(a.id, b.id)
}
