package app.jalmetra.service.amazon

import android.content.Context
import app.jalmetra.data.AmazonGame
import app.jalmetra.db.dao.AmazonGameDao
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** The Amazon library as the database holds it. */
@Singleton
class AmazonManager @Inject constructor(
    private val amazonGameDao: AmazonGameDao,
    @ApplicationContext private val context: Context,
) {
    suspend fun getGameByAppId(appId: Int): AmazonGame? = amazonGameDao.getByAppId(appId)

    suspend fun getGameByProductId(productId: String): AmazonGame? = amazonGameDao.getByProductId(productId)
}
