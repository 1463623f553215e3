package app.jalmetra.ui.screen.support

import kotlinx.coroutines.awaitCancellation

/**
 * Polls [viewModel] while the support conversation screen is open.
 *
 * Cancelled automatically when the enclosing LaunchedEffect's composition leaves.
 */
suspend fun pollSupportReplies(conversationId: String, viewModel: SupportViewModel) {
    // Mark the chat as visible to the reply watcher until this effect is cancelled.
    SupportReplyWatcher.chatVisible(conversationId)
    try {
        viewModel.poll(conversationId)
        // Suspends until cancelled, so the chat stays visible after poll returns. If poll throws,
        // finally still marks it hidden.
        awaitCancellation()
    } finally {
        SupportReplyWatcher.chatHidden(conversationId)
    }
}
