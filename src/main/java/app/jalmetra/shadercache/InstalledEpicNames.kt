/*
 * Lists the app names of installed Epic games, unchanged and in the order the DAO returns them.
 */
package app.jalmetra.shadercache

import app.jalmetra.data.EpicGame
import app.jalmetra.db.dao.EpicGameDao

suspend fun installedEpicNames(
    epicGameDao: EpicGameDao,
): List<String> {
    return epicGameDao.getInstalledGames()
        .map { game: EpicGame -> game.appName }
}
