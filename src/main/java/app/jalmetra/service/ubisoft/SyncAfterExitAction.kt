package app.jalmetra.service.ubisoft

import android.content.Context

import app.jalmetra.service.ubisoft.UbisoftCloudSavesManager.credentials
import app.jalmetra.service.ubisoft.UbisoftCloudSavesManager.describe
import app.jalmetra.service.ubisoft.UbisoftCloudSavesManager.env
import app.jalmetra.service.ubisoft.UbisoftCloudSavesManager.hasSaveFiles
import app.jalmetra.service.ubisoft.UbisoftCloudSavesManager.mutexFor
import app.jalmetra.service.ubisoft.UbisoftCloudSavesManager.pulls
import app.jalmetra.service.ubisoft.UbisoftCloudSavesManager.pushCore
import app.jalmetra.service.ubisoft.UbisoftCloudSavesManager.remembered
import app.jalmetra.service.ubisoft.UbisoftCloudSavesManager.sessions
import app.jalmetra.service.ubisoft.UbisoftCloudSavesManager.target
import app.jalmetra.service.ubisoft.UbisoftCloudSavesManager.transportFactory
import app.jalmetra.service.ubisoft.UbisoftCloudSavesManager.uploadsEnabled
import app.jalmetra.service.ubisoft.UbisoftCloudSavesManager.uploadsOffLogged

import com.winlator.container.Container

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

internal class SyncAfterExitAction(
    private val steamAppId: Int,
    private val container: Container,
    private val context: Context,
) {
        /**
         * Returns false whenever no upload ran or it failed, and true when there were no save
         * files to upload.
         */
        suspend operator fun invoke(scope: CoroutineScope): Boolean {
        val mutex = mutexFor(steamAppId)
        // The per-app mutex is shared with the pre-launch pull, so a push never overlaps a pull of
        // the same app.
        mutex.lock()
        try {
            // Cleared before the session check, so it is dropped even when nothing is pushed.
            remembered.remove(steamAppId)
            // No session remembered for this app: nothing to push.
            val session = sessions.remove(steamAppId) ?: return false
            if (!uploadsEnabled) {
                // Logs only the first time while the flag stays set.
                if (!uploadsOffLogged) {
                    uploadsOffLogged = true
                    Timber.tag("UbisoftCloud").i("Cloud save uploads are off; saves are only downloaded")
                }
                return false
            }
            // A newer launch bumped the generation after this session was taken.
            if (session.generation != pulls[steamAppId]) {
                Timber.tag("UbisoftCloud").w(
                    "Cloud save push skipped for $steamAppId: a newer launch replaced this sync",
                )
                return false
            }
            return try {
                val target = target(container, session.userId, session.uplayId, steamAppId)
                if (!hasSaveFiles(target.saveDir)) {
                    Timber.tag("UbisoftCloud").i("Cloud save push for $steamAppId: no save files, nothing to upload")
                    return true
                }
                val creds = credentials(context, steamAppId, "push") ?: return false
                // Same slot, different account: this session's files are not this account's to upload.
                if (creds.userId != session.userId) {
                    Timber.tag("UbisoftCloud").w(
                        "Cloud save push skipped for $steamAppId: Ubisoft account changed since launch",
                    )
                    return false
                }
                // The transport is closed after pushCore, whether it returns or throws.
                transportFactory(context, creds).use { transport ->
                    pushCore(transport, target, env(context, steamAppId))
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still cancels and is not reported as a
                // failed push.
                throw e
            } catch (e: Throwable) {
                // Any other error is logged and reported as false instead of propagating.
                Timber.tag("UbisoftCloud").w("Cloud save push failed for $steamAppId: ${describe(e)}")
                false
            }
        } finally {
            // Unlocking in finally keeps early returns and exceptions from leaving the mutex held.
            mutex.unlock()
        }
    }
}
