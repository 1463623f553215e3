/*
 * Clears the active music pack by passing null to SoundPackManager.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.sound.SoundPackManager

internal suspend fun clearMusicPack() {
    SoundPackManager.setActiveMusicPack(null)
}
