/*
 * Relays each browser-first Nexus website download from a flow to the suspend handler currently
 * held in a Compose State.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.State
import app.jalmetra.mods.BrowserFirstNexusWebsiteDownload
import kotlinx.coroutines.flow.FlowCollector

internal class BrowserFirstDownloadCollector(
    private val currentReceiveBrowserFirstDownload: State<suspend (BrowserFirstNexusWebsiteDownload) -> Unit>,
) : FlowCollector<BrowserFirstNexusWebsiteDownload> {
    override suspend fun emit(value: BrowserFirstNexusWebsiteDownload) {
        // The State is read on every emit, so a handler swapped after collection began receives
        // the following downloads without restarting the collector.
        currentReceiveBrowserFirstDownload.value.invoke(value)
    }
}
