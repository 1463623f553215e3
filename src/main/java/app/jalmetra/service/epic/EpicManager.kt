package app.jalmetra.service.epic

import app.jalmetra.data.EpicGame
import app.jalmetra.db.dao.EpicGameDao
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/** The Epic library as the database holds it. */
@Singleton
class EpicManager @Inject constructor(private val epicGameDao: EpicGameDao) {
    suspend fun getGameById(appId: Int): EpicGame? = epicGameDao.getById(appId)

    suspend fun getGameByAppName(appName: String): EpicGame? = epicGameDao.getByAppName(appName)

    /** The DLC of the game [appId]; empty when it has none. */
    suspend fun getDLCForTitle(appId: Int): List<EpicGame>? = epicGameDao.getDLCForTitle(appId).first()

    suspend fun updateGame(game: EpicGame) = epicGameDao.update(game)
}
