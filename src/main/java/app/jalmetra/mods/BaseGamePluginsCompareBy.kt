package app.jalmetra.mods

import java.io.File

import kotlin.comparisons.compareValues

class BaseGamePluginsCompareBy(private val orderInlined: Map<String, Int>) :
    Comparator<File> {
    /**
     * Keys of orderInlined must be lowercase, since both names are lowercased before lookup; null
     * arguments throw.
     */
    override fun compare(a: File?, b: File?): Int {
        // Plugins missing from the order map sort after all listed ones
        return compareValues(
            orderInlined[(a as File).name.lowercase()] ?: Int.MAX_VALUE,
            orderInlined[(b as File).name.lowercase()] ?: Int.MAX_VALUE
        )
    }
}
