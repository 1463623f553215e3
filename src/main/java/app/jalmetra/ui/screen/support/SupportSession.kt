package app.jalmetra.ui.screen.support

import androidx.compose.runtime.mutableStateOf

/** What the support screen picks up across screens: the conversation to open, and the debug runs its fix requests started. */
object SupportSession {
    /** A conversation the support screen opens when it shows next (a report just sent). */
    val pendingConversationId = mutableStateOf<String?>(null)

    private val runConversations = mutableMapOf<String, String>()

    /** A debug run of [appId] was started to fix [conversationId]. */
    fun startedRunFrom(appId: String, conversationId: String) {
        runConversations[appId] = conversationId
    }
}
