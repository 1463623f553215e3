package app.jalmetra.utils

/** Tells Wine's own processes from the game's among what the guest shows. */
object WineProcessSnapshotHelper {
    /** Whether [name], an executable or a window class named after one, is one of Wine's service processes. */
    fun isSystemProcessName(name: String?): Boolean =
        name != null && name.lowercase() in ProcStatParser.excludedProcessNames
}
