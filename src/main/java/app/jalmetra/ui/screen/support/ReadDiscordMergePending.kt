package app.jalmetra.ui.screen.support

import app.jalmetra.PrefManager

/** Reads whether a Discord account merge is pending. */
internal fun readDiscordMergePending(): Boolean = PrefManager.discordMergePending
