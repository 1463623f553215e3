/*
 * Hands the state's current float value to SoundPackManager.setVolume, distinct from the
 * music-volume setter.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.MutableFloatState

import app.jalmetra.theme.sound.SoundPackManager

internal suspend fun setSoundVolume(volume: MutableFloatState) {
    SoundPackManager.setVolume(volume.floatValue)
}
