package app.jalmetra.utils

/**
 * A snapshot of one game process, with top holding its hottest threads.
 */
class PerfGame(
    val pid: Int,
    val name: String,
    val cpu: Int,
    val threadCount: Int,
    val dStateThreads: Int,  // threads in D state (uninterruptible sleep, usually I/O)
    val top: List<PerfThread>, // hottest threads
)
