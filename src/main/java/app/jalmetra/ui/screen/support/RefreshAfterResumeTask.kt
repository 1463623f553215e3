package app.jalmetra.ui.screen.support

import app.jalmetra.api.AccountApi

internal suspend fun SupportViewModel.refreshAfterResumeTask(id: String) {
        // Re-poll the account first, then reload the list or the open conversation.
        AccountApi.fetchAccount()
        // An empty id means no conversation is open, so the list reloads instead.
        if (id.isEmpty()) refreshList() else fetchConversation(id)
    }
