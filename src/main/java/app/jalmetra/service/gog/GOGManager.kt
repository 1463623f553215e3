package app.jalmetra.service.gog

import android.content.Context
import app.jalmetra.data.GOGGame
import app.jalmetra.db.dao.GOGGameDao
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** The GOG library as the database holds it. */
@Singleton
class GOGManager @Inject constructor(
    private val gogGameDao: GOGGameDao,
    @ApplicationContext private val context: Context,
) {
    suspend fun getGameById(gameId: String): GOGGame? = gogGameDao.getById(gameId)

    /** Records that [gameId] is installed in [installPath], [installSize] bytes, with the DLC [dlcIds]. */
    suspend fun recordInstall(gameId: String, installPath: String, installSize: Long, dlcIds: Collection<String>) {
        gogGameDao.updateInstallState(gameId, true, installPath, installSize)
        gogGameDao.setInstalledDlcIds(gameId, dlcIds)
    }
}
