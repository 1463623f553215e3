package app.jalmetra.service.gog

import app.jalmetra.service.gog.api.DepotFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** Orders depot files by the summed usage counts of their chunks. */
class ChunkUsageComparator(
    private val chunkUsageCounts: ConcurrentHashMap<String, AtomicInteger>,
) : Comparator<DepotFile> {
    override fun compare(a: DepotFile, b: DepotFile): Int {
        // Chunks absent from chunkUsageCounts count as zero. The order is ascending, so files
        // whose chunks are used less sort first.
        fun usageSum(file: DepotFile): Int = file.chunks.sumOf { chunkUsageCounts[it.compressedMd5]?.get() ?: 0 }
        return usageSum(a).compareTo(usageSum(b))
    }
}
