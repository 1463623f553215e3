/*
 * A no-argument callback that, when invoked, calls activatePack for its stored pack through
 * runAction on the stored scope.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.sound.InstalledSoundPack

import kotlinx.coroutines.CoroutineScope

internal class ActivatePackAction(
    private val pack: InstalledSoundPack,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        scope.runAction { activatePack(pack) }
    }
}
