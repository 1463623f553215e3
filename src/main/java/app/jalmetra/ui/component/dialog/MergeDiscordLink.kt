/*
 * Saves the Discord link result to PrefManager and flags a merge as pending.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.PrefManager
import app.jalmetra.api.ApiResult
import app.jalmetra.api.SupportApi

internal suspend fun mergeDiscordLink(token: String, poll: ApiResult<SupportApi.DiscordLinkStatus>) {
	PrefManager.discordOauthNonce = ""
	PrefManager.discordRelayToken = token
	// Throws ClassCastException unless poll is a Success; a null name is stored as an empty
	// string.
	PrefManager.discordLinkedName = (poll as ApiResult.Success<SupportApi.DiscordLinkStatus>).data.name ?: ""
	PrefManager.discordMergePending = true
}
