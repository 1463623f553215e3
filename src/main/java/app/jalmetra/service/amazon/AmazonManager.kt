package app.jalmetra.service.amazon

import android.content.Context
import app.jalmetra.db.dao.AmazonGameDao
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** The Amazon library as the database holds it; the graph builds it with what AmazonManager_Factory passes. */
@Singleton
class AmazonManager @Inject constructor(
    private val amazonGameDao: AmazonGameDao,
    @ApplicationContext private val context: Context,
)
