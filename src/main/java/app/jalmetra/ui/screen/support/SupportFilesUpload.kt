package app.jalmetra.ui.screen.support

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import app.jalmetra.api.ApiResult
import app.jalmetra.api.SupportApi
import app.jalmetra.api.SupportFilesRequest
import app.jalmetra.utils.ContainerUtils
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Where one item of a files request stands. */
internal enum class UploadState { SENDING, SENT, FAILED }

/** [item] of a files request as it is on this device: under the game's folder, or the Windows user's home in its container. */
internal fun localFileOf(context: Context, appId: String, item: SupportFilesRequest.Item): LocalFile {
    val root = when (item.root) {
        "install" -> SupportGameFiles.installRoot(context, appId)
        else -> SupportGameFiles.wineUserHome(File(ContainerUtils.getContainer(context, appId).rootDir, ".wine"))
    }
    val file = root?.let { r -> File(r, item.path).normalize().takeIf { it.startsWith(r.normalize()) } }?.takeIf { it.exists() }
    return LocalFile(item, file, file?.takeIf { it.isFile }?.length())
}

/** Sends the listing (each file's path and size) of every [listable] item. */
internal fun sendListings(
    scope: CoroutineScope,
    status: MutableState<FilesStatus>,
    listable: List<IndexedValue<LocalFile>>,
    states: SnapshotStateMap<Int, UploadState>,
    conversationId: String,
    request: SupportFilesRequest,
    uploadJob: MutableState<Job?>,
) = send(scope, status, listable, states, conversationId, request, uploadJob, uploads = false) { dir ->
    dir.walkTopDown().filter { it.isFile }.joinToString("\n") { "${it.relativeTo(dir).path}\t${it.length()}" }.toByteArray()
}

/** Uploads every [uploadable] file; the request is done once all are sent. */
internal fun upload(
    scope: CoroutineScope,
    status: MutableState<FilesStatus>,
    uploadable: List<IndexedValue<LocalFile>>,
    conversationId: String,
    request: SupportFilesRequest,
    states: SnapshotStateMap<Int, UploadState>,
    uploadJob: MutableState<Job?>,
) = send(scope, status, uploadable, states, conversationId, request, uploadJob, uploads = true) { it.readBytes() }

private fun send(
    scope: CoroutineScope,
    status: MutableState<FilesStatus>,
    items: List<IndexedValue<LocalFile>>,
    states: SnapshotStateMap<Int, UploadState>,
    conversationId: String,
    request: SupportFilesRequest,
    uploadJob: MutableState<Job?>,
    uploads: Boolean,
    read: (File) -> ByteArray,
) {
    // Held before it starts, so that its end, however soon, clears it.
    val job = scope.launch(start = CoroutineStart.LAZY) {
        var allSent = true
        for ((index, local) in items) {
            states[index] = UploadState.SENDING
            val bytes = try {
                withContext(Dispatchers.IO) { read(local.file!!) }
            } catch (e: IOException) {
                null
            }
            val sent = bytes != null && SupportApi.sendRequestedFile(conversationId, request.id, index, bytes) is ApiResult.Success
            states[index] = if (sent) UploadState.SENT else UploadState.FAILED
            allSent = allSent && sent
        }
        if (uploads && allSent) status.value = FilesStatus.Done
    }
    uploadJob.value = job
    job.invokeOnCompletion { cause ->
        uploadJob.value = null
        if (cause is CancellationException) status.value = FilesStatus.Cancelled
    }
    job.start()
}
