package app.jalmetra.data

import app.jalmetra.PluviaApp
import app.jalmetra.events.AndroidEvent
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * One running download of game [gameId]: its progress (as bytes of [totalBytes], or as set), the
 * status line the UI shows under it, and the job doing the work, which [cancel] stops. Progress
 * listeners hear each [emitProgressChange]; [persistProgressSnapshot] writes the bytes done to
 * [snapshotFile], so a resumed download knows where it stopped.
 */
class DownloadInfo(
    val gameId: Int,
    var totalBytes: Long = 0L,
    private val snapshotFile: File? = null,
) {
    @Volatile var job: Job? = null

    @Volatile private var cancelled = false

    @Volatile private var progress = 0f

    private val bytesDownloaded = AtomicLong(snapshotFile?.takeIf { it.isFile }?.readText()?.trim()?.toLongOrNull() ?: 0L)

    private val listeners = CopyOnWriteArrayList<(Float) -> Unit>()

    private val _statusMessage = MutableStateFlow<String?>(null)
    val statusMessage: StateFlow<String?> = _statusMessage.asStateFlow()

    /** False once the download is cancelled or its job has ended. */
    val isActive: Boolean get() = !cancelled && job?.isCompleted != true

    fun getProgress(): Float = if (totalBytes > 0) bytesDownloaded.get().toFloat() / totalBytes else progress

    fun setProgress(value: Float) {
        progress = value.coerceIn(0f, 1f)
        emitProgressChange()
    }

    fun updateBytesDownloaded(delta: Long) {
        bytesDownloaded.addAndGet(delta)
    }

    fun addProgressListener(listener: (Float) -> Unit) {
        listeners += listener
    }

    fun removeProgressListener(listener: (Float) -> Unit) {
        listeners -= listener
    }

    fun emitProgressChange() {
        val p = getProgress()
        listeners.forEach { it(p) }
    }

    fun updateStatusMessage(message: String?) {
        _statusMessage.value = message
    }

    /** The cloud-save sync that follows the install started or ended. */
    fun setPostInstallSyncing(syncing: Boolean) {
        PluviaApp.events.emit(AndroidEvent.PostInstallSyncStatusChanged(gameId, syncing))
    }

    fun persistProgressSnapshot() {
        snapshotFile?.let { it.parentFile?.mkdirs(); it.writeText(bytesDownloaded.get().toString()) }
    }

    fun cancel() {
        cancelled = true
        job?.cancel()
    }

    /** Suspends until the download's job has ended. */
    suspend fun awaitCompletion() {
        job?.join()
    }
}
