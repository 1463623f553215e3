package app.jalmetra.service.gog.api

import javax.inject.Inject
import javax.inject.Singleton

/** Reads GOG build manifests; the graph builds it with what GOGManifestParser_Factory passes. */
@Singleton
class GOGManifestParser @Inject constructor()
