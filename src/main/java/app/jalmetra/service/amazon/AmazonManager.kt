package app.jalmetra.service.amazon

import android.content.Context
import app.jalmetra.data.AmazonGame
import app.jalmetra.db.dao.AmazonGameDao
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** The Amazon library as the database holds it: the account's games, and which are installed where. */
@Singleton
class AmazonManager @Inject constructor(
    private val amazonGameDao: AmazonGameDao,
    @ApplicationContext private val context: Context,
) {
    suspend fun getGameByAppId(appId: Int): AmazonGame? = amazonGameDao.getByAppId(appId)

    suspend fun getGameByProductId(productId: String): AmazonGame? = amazonGameDao.getByProductId(productId)

    /** Adds each game the account owns to the library (sizes from its manifest); the ones it has stay. */
    suspend fun addToLibrary(productId: String, entitlementId: String, title: String, size: Long) =
        amazonGameDao.insertIfMissing(productId, entitlementId, title, size, size)

    suspend fun setInstalled(productId: String, installPath: String?) = amazonGameDao.setInstalled(productId, installPath != null, installPath.orEmpty())
}
