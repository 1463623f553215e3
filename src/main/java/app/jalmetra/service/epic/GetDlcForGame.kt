/*
 * Lists an Epic title's DLC off the main thread.
 */
package app.jalmetra.service.epic

import app.jalmetra.data.EpicGame
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun getDlcForGame(appId: Int): List<EpicGame> = withContext(Dispatchers.IO) {
    // A missing service or a null DLC result yields an empty list.
    val instance = EpicService.getInstance() ?: return@withContext emptyList()
    instance.epicManager.getDLCForTitle(appId) ?: emptyList()
}
