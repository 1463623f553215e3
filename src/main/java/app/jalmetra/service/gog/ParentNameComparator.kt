package app.jalmetra.service.gog

import java.io.File
import kotlin.comparisons.compareValues

/** Orders files by the name of their parent directory; files without a parent come first. */
internal class ParentNameComparator : Comparator<File> {
    /**
     * compareValues puts a null parent name before any non-null name.
     */
    override fun compare(a: File, b: File): Int =
        compareValues(a.parentFile?.name, b.parentFile?.name)
}
