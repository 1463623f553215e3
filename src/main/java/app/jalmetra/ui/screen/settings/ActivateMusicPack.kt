/*
 * Activates an installed pack as music by handing its id to SoundPackManager.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.sound.InstalledSoundPack
import app.jalmetra.theme.sound.SoundPackManager

internal suspend fun activateMusicPack(pack: InstalledSoundPack) {
    SoundPackManager.setActiveMusicPack(pack.id)
}
