/*
 * Acts as a long-running consumer that suspends on the channel between requests and returns only
 * after the channel is closed and drained.
 */
package app.jalmetra.ui.screen.library.appscreen

import android.content.Context

import app.jalmetra.data.LibraryItem
import app.jalmetra.utils.ContainerUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Writes each requested immersive-mode value to this game's container; [containerSaveMutex]
 * serializes these writes with other container saves. Failures are ignored.
 */
internal suspend fun saveImmersiveModeRequests(
    immersiveModeSaveRequests: Channel<Boolean>,
    containerSaveMutex: Mutex,
    context: Context,
    libraryItem: LibraryItem,
) {
    // Requests are handled one at a time in send order, so the value sent last is the one left
    // saved.
    for (requested in immersiveModeSaveRequests) {
        containerSaveMutex.withLock {
            withContext(Dispatchers.IO) {
                // Catching here keeps one failed load or save from ending the loop, so later
                // requests are still written.
                runCatching {
                    val container = ContainerUtils.getContainer(context, libraryItem.appId)
                    container.launchImmersiveMode = requested
                    container.saveData()
                }
            }
        }
    }
}
