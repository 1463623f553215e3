package app.jalmetra.service

import java.util.concurrent.ConcurrentHashMap

/**
 * The install state of the stores' games by app id, as the services last read it from the library.
 * An install or an uninstall invalidates it, so the next lookup reads the library again.
 */
object DownloadService {
    private val installed = ConcurrentHashMap<String, Boolean>()

    /** Whether [appId] is installed; [lookup] reads it when it isn't cached. */
    suspend fun isInstalled(appId: String, lookup: suspend () -> Boolean): Boolean =
        installed[appId] ?: lookup().also { installed[appId] = it }

    /** Forgets every cached state. */
    fun invalidateCache() = installed.clear()
}
