package app.jalmetra.ui.component.dialog

import app.jalmetra.api.SupportApi

/**
 * Waiting carries the link code; Connected may have a null name.
 */
@Suppress("UnusedPrivateMember")
private sealed class DiscordLinkState {
    data object Starting : DiscordLinkState()
    data class Waiting(val link: SupportApi.DiscordLinkCode) : DiscordLinkState()
    data class Connected(val name: String?) : DiscordLinkState()
    data object Expired : DiscordLinkState()
    data object Failed : DiscordLinkState()
}
