package app.jalmetra.service.gog

import android.content.Context
import app.jalmetra.service.gog.api.GOGApiClient
import app.jalmetra.service.gog.api.GOGManifestParser
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** Downloads GOG games' files; the graph builds it with what GOGDownloadManager_Factory passes. */
@Singleton
class GOGDownloadManager @Inject constructor(
    val apiClient: GOGApiClient,
    val parser: GOGManifestParser,
    private val gogManager: GOGManager,
    @ApplicationContext private val context: Context,
)
