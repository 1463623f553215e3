/*
 * Wraps activating one pack as a no-argument callback that hands the suspend call to
 * scope.runAction.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.sound.InstalledSoundPack

import kotlinx.coroutines.CoroutineScope

internal class PackActivateAction(
    private val pack: InstalledSoundPack,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        scope.runAction { activateMusicPack(pack) }
    }
}
