/*
 * Wraps another comparator so installs it ranks equal are then ordered by installId, giving a
 * repeatable order.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.ModInstall

import kotlin.comparisons.compareValues

/** Completes profile ordering with deterministic install identity tie-breaks. */
private class ThenByInstallIdComparator(
    private val thenBy: Comparator<ModInstall>,
) : Comparator<ModInstall> {
    /**
     * Only a zero from thenBy falls through to the installId comparison, so its nonzero results
     * always win.
     */
    override fun compare(a: ModInstall, b: ModInstall): Int =
        thenBy.compare(a, b).takeIf { it != 0 }
            ?: compareValues(a.installId, b.installId)
}
