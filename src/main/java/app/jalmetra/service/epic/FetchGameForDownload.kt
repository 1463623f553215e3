/*
 * Fetches an Epic game by id from the given service's manager on the IO dispatcher.
 */
package app.jalmetra.service.epic

import app.jalmetra.data.EpicGame
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchGameForDownload(instance: EpicService, appId: Int): EpicGame? = withContext(Dispatchers.IO) {
    instance.epicManager.getGameById(appId)
}
