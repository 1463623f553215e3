/*
 * Passes the music switch value unchanged to SoundPackManager.setMusicEnabled.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.sound.SoundPackManager

internal suspend fun setMusicEnabled(checked: Boolean) {
    SoundPackManager.setMusicEnabled(checked)
}
