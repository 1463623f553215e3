package app.jalmetra.ui.screen.support

import app.jalmetra.api.ApiResult
import app.jalmetra.api.SupportApi

internal suspend fun SupportViewModel.sendTask(id: String, text: String) {
        // The post is awaited first, so the user may have switched conversations meanwhile.
        val result = SupportApi.postMessage(id, text)
        // Another conversation is open now, so leave its draft and banners alone.
        if (chat.conversationId != id) return
        when (result) {
            is ApiResult.Success -> {
                // The reply posted: clear the draft, then fold the message into the thread.
                updateDraft("")
                applyPosted(result.data)
                // sending is cleared only after the message is applied, keeping the composer
                // frozen until then.
                chat = chat.copy(sending = false)
            }
            else -> {
                // Keep the text in the box and un-freeze the composer.
                val problem = actionProblem(result)
                chat = chat.copy(sending = false, problem = problem)
            }
        }
    }
