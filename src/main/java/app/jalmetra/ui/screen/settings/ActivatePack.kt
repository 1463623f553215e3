/*
 * Makes the given installed pack the active one by handing its id to SoundPackManager.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.sound.InstalledSoundPack
import app.jalmetra.theme.sound.SoundPackManager

internal suspend fun activatePack(pack: InstalledSoundPack) {
    SoundPackManager.setActivePack(pack.id)
}
