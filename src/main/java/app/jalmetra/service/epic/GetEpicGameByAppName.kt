/*
 * Looks up an Epic game by app name on the IO dispatcher.
 */
package app.jalmetra.service.epic

import app.jalmetra.data.EpicGame
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun getEpicGameByAppName(appName: String): EpicGame? = withContext(Dispatchers.IO) {
    // Returns null when no service instance exists.
    val instance = EpicService.getInstance() ?: return@withContext null
    instance.epicManager.getGameByAppName(appName)
}
