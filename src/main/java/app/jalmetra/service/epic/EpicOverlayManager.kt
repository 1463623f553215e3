package app.jalmetra.service.epic

import javax.inject.Inject
import javax.inject.Singleton

/** The Epic overlay's files; the graph builds it with what EpicOverlayManager_Factory passes. */
@Singleton
class EpicOverlayManager @Inject constructor(
    private val epicManager: EpicManager,
    private val epicDownloadManager: EpicDownloadManager,
)
