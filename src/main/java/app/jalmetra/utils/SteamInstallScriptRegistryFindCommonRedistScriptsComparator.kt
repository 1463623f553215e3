/*
 * Orders elements by their File path string; a non-File element throws ClassCastException.
 */
package app.jalmetra.utils

import java.io.File

class SteamInstallScriptRegistryFindCommonRedistScriptsComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as File).path, (b as File).path)
}
