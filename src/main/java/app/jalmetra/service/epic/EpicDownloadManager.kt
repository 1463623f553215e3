package app.jalmetra.service.epic

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** Downloads Epic games' files; the graph builds it with what EpicDownloadManager_Factory passes. */
@Singleton
class EpicDownloadManager @Inject constructor(
    private val epicManager: EpicManager,
    @ApplicationContext private val context: Context,
)
