// Stand-in for JavaSteam's DepotDownloader (the served JavaSteam 1.2.0 has none), which downloads a
// depot's manifest into a folder over the Steam session: here it asks the Steam stand-in at
// [baseUrl] for the manifest's request code and a CDN token (SteamContent, also a stand-in) and
// hands the fetching, checking and writing to the native downloader's stand-in. Only the members
// the app calls.
package `in`.dragonbra.javasteam.depotdownloader

import app.jalmetra.service.download.NativeSteamDownload
import app.jalmetra.service.download.NativeSteamDownloadListener
import `in`.dragonbra.javasteam.steam.handlers.steamcontent.SteamContent
import java.io.IOException
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class DepotDownloader(private val baseUrl: String) {
    /** Ends once the download added is in, or with its failure. */
    val completion = CompletableFuture<Void>()

    /** Downloads [manifestId] of [depotId], which the account holds through [appId], into [installDir]. */
    fun add(appId: Int, depotId: Int, manifestId: Long, installDir: String) {
        val content = SteamContent(baseUrl)
        val scope = CoroutineScope(Dispatchers.IO)
        val listener = object : NativeSteamDownloadListener {
            override fun onProgress(depotId: Int, depotDone: Long, depotTotal: Long, depotsDone: Int, depotsTotal: Int, verifying: Boolean) = Unit

            override fun refreshManifestRequestCode(depotId: Int, manifestId: Long): Long =
                runBlocking { content.getManifestRequestCode(depotId, appId, manifestId, "public", scope).await() }

            override fun getCdnAuthToken(depotId: Int, host: String): String =
                runBlocking { content.getCDNAuthToken(appId, depotId, host, scope).await().token }

            override fun onComplete(success: Boolean, error: String?, bytesWritten: Long, depotsCompleted: Int, depotsSkipped: Int) {
                if (success) completion.complete(null) else completion.completeExceptionally(IOException(error))
            }
        }
        NativeSteamDownload.start(installDir, baseUrl, listOf(NativeSteamDownload.Depot(depotId, manifestId, 0)), listener)
    }
}
