/*
 * Clears stored Discord link settings on the IO dispatcher, then blanks the shown name.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.MutableState
import app.jalmetra.PrefManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun resetDiscordLinkedName(discordLinkedName: MutableState<String>) {
    withContext(Dispatchers.IO) {
        PrefManager.discordRelayToken = ""
        PrefManager.discordLinkedName = ""
        PrefManager.discordMergePending = false
    }
    // Set after withContext returns, back on the caller's dispatcher.
    discordLinkedName.value = ""
}
