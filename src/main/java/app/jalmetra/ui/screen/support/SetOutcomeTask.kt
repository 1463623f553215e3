package app.jalmetra.ui.screen.support

import app.jalmetra.api.ApiResult
import app.jalmetra.api.SupportApi

internal suspend fun SupportViewModel.setOutcomeTask(id: String, solved: Boolean) {
        val result = SupportApi.setOutcome(id, solved)
        // Returning here also skips clearing outcomeBusy below.
        if (chat.conversationId != id) return
        when (result) {
            is ApiResult.Success -> {
                chat = chat.copy(conversation = result.data)
                // Keeps the list entry in step with the updated conversation.
                updateListEntry(result.data)
            }
            // A 409 is passed over silently; any other failure surfaces a problem.
            is ApiResult.HttpError -> if (result.code != 409) {
                chat = chat.copy(problem = problemOf(result))
            }
            else -> {
                chat = chat.copy(problem = problemOf(result))
            }
        }
        // Reconcile with the server whatever the result.
        fetchNew(id)
        // Cleared only after fetchNew finishes, so the outcome controls stay busy during
        // reconciliation.
        chat = chat.copy(outcomeBusy = false)
    }
