package app.jalmetra.utils

/** The fields of a /proc/<pid>/stat (or task stat) line the samplers read; times are in clock ticks. */
data class ProcStatFields(
    val comm: String,
    val state: Char,
    val utime: Long,
    val stime: Long,
    /** The CPU the thread last ran on. */
    val processor: Int?,
)
