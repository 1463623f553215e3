package app.jalmetra.mods

import android.net.Uri
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** A file download that the Nexus website authorized for the mods dialog of [appId], which asked for it. */
data class AuthorizedNexusWebsiteDownload(val appId: String, val reference: NexusModReference)

/**
 * The Nexus website's `nxm://<game>/mods/<mod>/files/<file>?key=…&expires=…` links (its "Mod Manager
 * Download"): each carries the key that lets an account without premium download that file. An open
 * mods dialog registers here; a link for a file it asked the website for ([expect]) goes to it as an
 * authorized download, one the user started on the website to the one open dialog.
 */
object NexusDownloadLinkInbox {
    private class Receiver(val registration: NexusNxmReceiverRegistration, val appId: String)

    private val receivers = CopyOnWriteArrayList<Receiver>()
    private val expected = ConcurrentHashMap<String, String>()
    private val usedKeys = ConcurrentHashMap.newKeySet<String>()
    private val authorized = MutableSharedFlow<AuthorizedNexusWebsiteDownload>(extraBufferCapacity = 8)
    private val browserFirst = MutableSharedFlow<BrowserFirstNexusWebsiteDownload>(extraBufferCapacity = 8)

    fun authorizedDownloads(): SharedFlow<AuthorizedNexusWebsiteDownload> = authorized

    internal fun browserFirstDownloads(): SharedFlow<BrowserFirstNexusWebsiteDownload> = browserFirst

    fun registerReceiver(appId: String): NexusNxmReceiverRegistration =
        NexusNxmReceiverRegistration(Any()).also { receivers += Receiver(it, appId) }

    fun unregisterReceiver(registration: NexusNxmReceiverRegistration) {
        receivers.removeAll { it.registration === registration }
    }

    fun fileKey(reference: NexusModReference): String = "${reference.gameDomain}/${reference.modId}/${reference.fileId}"

    /** The dialog of [appId] waits for the website's link to [reference]'s file. */
    fun expect(appId: String, reference: NexusModReference) {
        expected[fileKey(reference)] = appId
    }

    fun parse(uri: Uri): NexusModReference? {
        val segments = uri.pathSegments
        if (uri.scheme != "nxm" || segments.size != 4 || segments[0] != "mods" || segments[2] != "files") return null
        val key = uri.getQueryParameter("key")?.takeIf(String::isNotBlank) ?: return null
        val expires = uri.getQueryParameter("expires")?.toLongOrNull() ?: return null
        return NexusModReference(
            uri.host ?: return null,
            segments[1].toLongOrNull() ?: return null,
            segments[3].toLongOrNull() ?: return null,
            NexusDownloadAuthorization(key, expires),
        )
    }

    /** Hands a link on: to the dialog that expects it, else to the one open dialog; each key once. */
    internal fun submit(uri: Uri, nowMillis: Long = System.currentTimeMillis()): NexusNxmSubmission {
        val reference = parse(uri) ?: return NexusNxmSubmission.Malformed
        val authorization = reference.downloadAuthorization ?: return NexusNxmSubmission.Malformed
        if (authorization.expires * 1000 < nowMillis) return NexusNxmSubmission.Expired
        if (!usedKeys.add(authorization.key)) return NexusNxmSubmission.Replayed
        val expectedAppId = expected.remove(fileKey(reference))
        val submission = when {
            expectedAppId != null -> NexusNxmSubmission.Expected(expectedAppId, reference)
            receivers.isEmpty() -> return NexusNxmSubmission.NoActiveTarget
            receivers.size > 1 -> return NexusNxmSubmission.AmbiguousTarget
            else -> NexusNxmSubmission.BrowserFirst(reference)
        }
        val delivered = when (submission) {
            is NexusNxmSubmission.Expected -> authorized.tryEmit(AuthorizedNexusWebsiteDownload(submission.appId, reference))
            else -> browserFirst.tryEmit(BrowserFirstNexusWebsiteDownload(receivers.first().appId, reference))
        }
        return if (delivered && (submission is NexusNxmSubmission.Expected || browserFirst.subscriptionCount.value > 0)) submission else NexusNxmSubmission.DeliveryFailed
    }
}
