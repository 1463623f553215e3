/*
 * Orders Triples by their Int first component; other element types throw ClassCastException.
 */
package app.jalmetra.utils

class SteamInstallScriptRegistryParseRunProcessStepsComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Triple<*, *, *>).first as Int, (b as Triple<*, *, *>).first as Int)
}
