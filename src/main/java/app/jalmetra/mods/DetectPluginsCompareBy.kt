/*
 * Orders BethesdaPlugin values by ascending loadOrder; a null argument fails the cast and throws.
 */
package app.jalmetra.mods

import kotlin.comparisons.compareValues

class DetectPluginsCompareBy : Comparator<BethesdaPlugin> {
    override fun compare(a: BethesdaPlugin?, b: BethesdaPlugin?): Int {
        return compareValues((a as BethesdaPlugin).loadOrder, (b as BethesdaPlugin).loadOrder)
    }
}
