package app.jalmetra.utils

/**
 * One thread of a game process in a [PerfGame] snapshot, with its share of a core.
 */
class PerfThread(
    val tid: Int,
    val name: String,
    val cpu: Int,
)
