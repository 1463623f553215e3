package app.jalmetra.service.download

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import timber.log.Timber

/**
 * Forwards every callback to delegate except onComplete, which resumes cont instead.
 */
private class CompletionListener(
    private val delegate: NativeSteamDownloadListener,
    private val appId: Int,
    private val cont: CancellableContinuation<Unit>,
) : NativeSteamDownloadListener {
    override fun getCdnAuthToken(depotId: Int, host: String): String =
        delegate.getCdnAuthToken(depotId, host)

    override fun onProgress(
        depotId: Int,
        depotDone: Long,
        depotTotal: Long,
        depotsDone: Int,
        depotsTotal: Int,
        verifying: Boolean,
    ) = delegate.onProgress(depotId, depotDone, depotTotal, depotsDone, depotsTotal, verifying)

    override fun onComplete(
        success: Boolean,
        error: String,
        bytesWritten: Long,
        depotsCompleted: Int,
        depotsSkipped: Int,
    ) {
        if (success) {
            Timber.tag("GameDownloadService").i("Steam download for app $appId complete: $bytesWritten bytes, $depotsCompleted depots completed, $depotsSkipped skipped")
            // The continuation may already be cancelled or resumed, and resuming it twice throws
            // IllegalStateException.
            if (cont.isActive) cont.resume(Unit)
        } else if (cont.isActive) {
            // An empty native error is replaced so the exception always carries a message.
            cont.resumeWithException(GameDownloadService.DownloadFailedException(error.ifEmpty { "download failed" }))
        }
    }

    override fun onVerifying(path: String, current: Int, total: Int) =
        delegate.onVerifying(path, current, total)

    override fun refreshManifestRequestCode(depotId: Int, manifestId: Long): Long =
        delegate.refreshManifestRequestCode(depotId, manifestId)
}
