/*
 * Orders themes by their custom value in reverse natural order, so custom themes (true) sort
 * before the rest.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.InstalledTheme

import kotlin.comparisons.compareValues

/** Sorts custom themes first. */
private class CustomFirstComparator : Comparator<InstalledTheme> {
    override fun compare(a: InstalledTheme, b: InstalledTheme): Int =
        compareValues(b.custom, a.custom)
}
