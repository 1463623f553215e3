/*
 * Looks up an Epic game by numeric id on the IO dispatcher.
 */
package app.jalmetra.service.epic

import app.jalmetra.data.EpicGame
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun getEpicGameOf(appId: Int): EpicGame? = withContext(Dispatchers.IO) {
    // Null when no service instance exists.
    val instance = EpicService.getInstance() ?: return@withContext null
    instance.epicManager.getGameById(appId)
}
