package app.jalmetra.service.gog.api

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/** GOG's web API; the graph builds it with what GOGApiClient_Factory passes. */
@Singleton
class GOGApiClient @Inject constructor(
    @ApplicationContext private val context: Context,
    private val parser: GOGManifestParser,
)
