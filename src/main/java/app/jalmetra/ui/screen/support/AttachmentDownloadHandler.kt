/*
 * Turns an attachment callback into a download request on the view model, passing the context and
 * a bound reference to the context's shareFile.
 */
package app.jalmetra.ui.screen.support

import app.jalmetra.api.SupportApi

internal class AttachmentDownloadHandler(
    private val viewModel: SupportViewModel,
    private val context: android.content.Context,
) : (SupportApi.Attachment) -> Unit {
    override fun invoke(att: SupportApi.Attachment) {
        viewModel.downloadAttachment(context, att, context::shareFile)
    }
}
