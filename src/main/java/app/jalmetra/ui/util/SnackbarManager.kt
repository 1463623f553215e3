package app.jalmetra.ui.util

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * Short messages for the app's snackbar, posted from anywhere and shown by the main screen. They
 * wait in a buffer until the screen collects them, so one posted before it shows isn't lost.
 */
object SnackbarManager {
    private val _messages = Channel<String>(capacity = 16)
    val messages: Flow<String> = _messages.receiveAsFlow()

    fun show(message: String) {
        _messages.trySend(message)
    }
}
