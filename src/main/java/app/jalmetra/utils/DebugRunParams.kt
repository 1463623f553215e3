package app.jalmetra.utils

import java.util.concurrent.ConcurrentHashMap

/** A debug run's settings: what it records ([captures], such as `cpu`). */
data class DebugRunParams(val captures: Set<String>)

/** The debug runs armed for the next launch of each game. */
object DebugRunParamsHolder {
    private val armed = ConcurrentHashMap<String, DebugRunParams>()

    fun set(appId: String, params: DebugRunParams) {
        armed[appId] = params
    }

    /** The run armed for [appId], which this launch takes; null when none is. */
    fun take(appId: String): DebugRunParams? = armed.remove(appId)
}
