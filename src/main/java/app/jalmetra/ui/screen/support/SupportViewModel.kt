package app.jalmetra.ui.screen.support

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.jalmetra.R
import app.jalmetra.api.ApiResult
import app.jalmetra.api.SupportApi
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The support chat's state holder: the account's conversations, and the one open with its draft. */
@HiltViewModel
class SupportViewModel @Inject constructor() : ViewModel() {
    /** The open conversation ([conversationId] empty while the list shows); [problem] is a string resource. */
    data class ChatState(
        val conversationId: String = "",
        val conversation: SupportApi.Conversation? = null,
        val draft: String = "",
        val sending: Boolean = false,
        val outcomeBusy: Boolean = false,
        val problem: Int? = null,
    )

    var chat by mutableStateOf(ChatState())
    var conversations by mutableStateOf<List<SupportApi.Conversation>>(emptyList())
        private set

    /** The attachment being downloaded, if one is. */
    var downloadingUrl by mutableStateOf<String?>(null)

    /** Opens [conversationId]; the screen's resume refresh ([refreshAfterResumeTask]) fetches it. */
    fun open(conversationId: String) {
        chat = ChatState(conversationId = conversationId, conversation = conversations.firstOrNull { it.id == conversationId })
    }

    /** Back to the list, which the screen's resume refresh reloads. */
    fun close() {
        chat = ChatState()
    }

    suspend fun refreshList() {
        when (val result = SupportApi.conversations()) {
            is ApiResult.Success -> conversations = result.data
            else -> chat = chat.copy(problem = problemOf(result))
        }
    }

    suspend fun fetchConversation(id: String) {
        val result = SupportApi.conversation(id)
        if (chat.conversationId != id) return
        when (result) {
            is ApiResult.Success -> {
                chat = chat.copy(conversation = result.data)
                updateListEntry(result.data)
            }
            else -> chat = chat.copy(problem = problemOf(result))
        }
    }

    fun refreshConversation() {
        val id = chat.conversationId
        if (id.isNotEmpty()) viewModelScope.launch { fetchConversation(id) }
    }

    /** Folds the messages posted after the newest one shown into the open conversation [id]. */
    suspend fun fetchNew(id: String) {
        val after = chat.conversation?.messages?.maxOfOrNull { it.id }
        val result = SupportApi.conversation(id, after)
        val current = chat.conversation
        if (chat.conversationId != id || result !is ApiResult.Success) return
        val messages = (current?.messages.orEmpty() + result.data.messages).distinctBy { it.id }.sortedWith(MergeComparator<Unit>())
        chat = chat.copy(conversation = result.data.copy(messages = messages))
    }

    /** Polls the open conversation [conversationId] for replies while it shows and stays open. */
    suspend fun poll(conversationId: String) {
        while (SupportReplyWatcher.isVisible(conversationId) && chat.conversationId == conversationId) {
            delay(POLL_INTERVAL_MS)
            fetchNew(conversationId)
        }
    }

    fun updateDraft(text: String) {
        chat = chat.copy(draft = text)
    }

    fun send() {
        val id = chat.conversationId
        val text = chat.draft.trim()
        if (id.isEmpty() || text.isEmpty() || chat.sending) return
        chat = chat.copy(sending = true, problem = null)
        viewModelScope.launch { sendTask(id, text) }
    }

    /** Adds the message the user posted to the open conversation, in order. */
    fun applyPosted(message: SupportApi.Message) {
        val conversation = chat.conversation ?: return
        val messages = (conversation.messages.filter { it.id != message.id } + message).sortedWith(ApplyPostedComparator<Unit>())
        chat = chat.copy(conversation = conversation.copy(messages = messages))
    }

    fun setOutcome(solved: Boolean) {
        val id = chat.conversationId
        if (id.isEmpty() || chat.outcomeBusy) return
        chat = chat.copy(outcomeBusy = true)
        viewModelScope.launch { setOutcomeTask(id, solved) }
    }

    fun updateListEntry(conversation: SupportApi.Conversation) {
        conversations = conversations.map { if (it.id == conversation.id) conversation else it }
    }

    /** Downloads [att] into the app's cache and hands the file to [onReady]. */
    fun downloadAttachment(context: Context, att: SupportApi.Attachment, onReady: (File) -> Unit) {
        if (downloadingUrl != null) return
        downloadingUrl = att.url
        val destination = File(context.cacheDir, "support/${File(att.name).name}").apply { parentFile?.mkdirs() }
        viewModelScope.launch { downloadAttachmentTask(att.url, destination, onReady) }
    }

    fun problemOf(result: ApiResult<*>): Int = when (result) {
        is ApiResult.HttpError -> when (result.code) {
            401 -> R.string.support_problem_signed_out
            429 -> R.string.support_problem_rate_limited
            else -> R.string.support_problem_failed
        }
        is ApiResult.NetworkError -> R.string.support_problem_offline
        is ApiResult.Success -> R.string.support_problem_failed
    }

    /** The problem of an action the user took (sending): a refused one says so. */
    fun actionProblem(result: ApiResult<*>): Int =
        if (result is ApiResult.HttpError && result.code == 403) R.string.support_problem_refused else problemOf(result)

    private companion object {
        const val POLL_INTERVAL_MS = 3_000L
    }
}
