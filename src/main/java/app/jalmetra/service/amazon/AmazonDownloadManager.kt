package app.jalmetra.service.amazon

import javax.inject.Inject
import javax.inject.Singleton

/** Downloads Amazon games' files; the graph builds it with what AmazonDownloadManager_Factory passes. */
@Singleton
class AmazonDownloadManager @Inject constructor(private val amazonManager: AmazonManager)
