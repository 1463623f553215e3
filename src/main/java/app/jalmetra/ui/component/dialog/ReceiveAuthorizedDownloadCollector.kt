/*
 * Relays each authorized Nexus website download from a flow to the suspend handler currently held
 * in a Compose State.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.State
import app.jalmetra.mods.AuthorizedNexusWebsiteDownload
import kotlinx.coroutines.flow.FlowCollector

internal class ReceiveAuthorizedDownloadCollector(
    private val currentReceiveAuthorizedDownload: State<suspend (AuthorizedNexusWebsiteDownload) -> Unit>,
) : FlowCollector<AuthorizedNexusWebsiteDownload> {
    override suspend fun emit(value: AuthorizedNexusWebsiteDownload) {
        // Reading the State on each emit lets a replaced handler take effect for the next download
        // without collection being restarted.
        currentReceiveAuthorizedDownload.value.invoke(value)
    }
}
