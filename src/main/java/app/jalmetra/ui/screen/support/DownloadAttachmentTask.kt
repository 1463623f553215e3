/*
 * Downloads an attachment into destination, then passes the file to onReady or records a chat
 * problem.
 */
package app.jalmetra.ui.screen.support

import app.jalmetra.api.ApiResult
import app.jalmetra.api.SupportApi

import java.io.File

internal suspend fun SupportViewModel.downloadAttachmentTask(
    url: String,
    destination: File,
    onReady: (File) -> Unit,
) {
        val result = SupportApi.downloadAttachment(url, destination)
        // Reset before branching, so success and failure both clear it.
        downloadingUrl = null
        when (result) {
            is ApiResult.Success -> onReady(result.data)
            else -> {
                chat = chat.copy(problem = problemOf(result))
            }
        }
    }
