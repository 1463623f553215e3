package app.jalmetra.service.epic

import android.content.Context
import app.jalmetra.data.EpicGame
import app.jalmetra.utils.ContainerUtils

/**
 * Deletes the container of an Epic game.
 */
internal suspend fun deleteGame(context: Context, game: EpicGame) {
    // The container id is the game id prefixed with EPIC_, e.g. EPIC_42.
    ContainerUtils.deleteContainer(context, "EPIC_${game.id}")
}
