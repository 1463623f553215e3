/*
 * Renders the files-request card's buttons. While busy it shows only a cancel button aimed at the
 * job in uploadJob. Otherwise it offers send-listing and upload buttons, which call sendListings
 * or upload with the same scope, status, per-index states map and uploadJob. Both of these buttons
 * stay disabled while appId is null.
 */
package app.jalmetra.ui.screen.support

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.res.stringResource

import app.jalmetra.R
import app.jalmetra.api.SupportFilesRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** The files-request card's buttons: send the listing, upload the files, cancel while busy. */
internal class FilesRequestCardButtons(
    private val busy: Boolean,
    private val uploadJob: MutableState<Job?>,
    private val listable: List<IndexedValue<LocalFile>>,
    private val status: MutableState<FilesStatus>,
    private val states: SnapshotStateMap<Int, UploadState>,
    private val scope: CoroutineScope,
    private val conversationId: String,
    private val request: SupportFilesRequest,
    private val canList: Boolean,
    private val appId: String?,
    private val hasFiles: Boolean,
    private val uploadable: List<IndexedValue<LocalFile>>,
    private val canUpload: Boolean,
) {
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        // The early return makes cancel replace the other buttons rather than join them.
        if (busy) {
            OutlinedFocusButton(
                text = stringResource(R.string.cancel),
                onClick = { uploadJob.value?.cancel() },
                enabled = true,
            )
            return
        }

        // The listing button is left out entirely when there are no listable files, rather than
        // shown disabled.
        if (listable.isNotEmpty()) {
            FocusableButton(
                text = stringResource(R.string.support_files_send_listing),
                onClick = {
                    sendListings(scope, status, listable, states, conversationId, request, uploadJob)
                },
                enabled = canList && appId != null,
            )
        }
        // Example: with hasFiles true and status already Done, no upload button is drawn. With any
        // other status it shows, enabled per canUpload and appId.
        if (hasFiles && status.value != FilesStatus.Done) {
            FocusableButton(
                text = stringResource(R.string.support_files_upload),
                onClick = {
                    upload(scope, status, uploadable, conversationId, request, states, uploadJob)
                },
                enabled = canUpload && appId != null,
            )
        }
    }
}
