/*
 * Reads the linked Discord name straight from PrefManager; nothing inside actually suspends.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.PrefManager

internal suspend fun fetchDiscordLinkedName(): String {
	return PrefManager.discordLinkedName
}
