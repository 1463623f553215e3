/*
 * Lists the ids of installed GOG games, passed through exactly as the DAO returns them.
 */
package app.jalmetra.shadercache

import app.jalmetra.data.GOGGame
import app.jalmetra.db.dao.GOGGameDao

suspend fun installedGogIds(
    gogGameDao: GOGGameDao,
): List<String> {
    return gogGameDao.getInstalledGames()
        .map { game: GOGGame -> game.id }
}
