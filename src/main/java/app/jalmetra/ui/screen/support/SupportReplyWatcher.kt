package app.jalmetra.ui.screen.support

import java.util.concurrent.ConcurrentHashMap

/** Which support conversations are on screen now: their replies are polled in while they show. */
object SupportReplyWatcher {
    private val visible = ConcurrentHashMap.newKeySet<String>()

    fun chatVisible(conversationId: String) {
        visible += conversationId
    }

    fun chatHidden(conversationId: String) {
        visible -= conversationId
    }

    fun isVisible(conversationId: String): Boolean = conversationId in visible
}
