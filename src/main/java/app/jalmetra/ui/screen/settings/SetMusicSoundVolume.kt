/*
 * Passes the state's current float value to SoundPackManager as the music volume.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.MutableFloatState

import app.jalmetra.theme.sound.SoundPackManager

internal suspend fun setMusicSoundVolume(musicVolume: MutableFloatState) {
    SoundPackManager.setMusicVolume(musicVolume.floatValue)
}
