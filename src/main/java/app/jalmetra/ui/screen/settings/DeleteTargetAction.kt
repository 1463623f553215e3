/*
 * A no-argument callback that only stores its pack in the shared deleteTarget state. It deletes
 * nothing itself; it just marks which pack is the target.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.MutableState

import app.jalmetra.theme.sound.InstalledSoundPack

internal class DeleteTargetAction(
    private val pack: InstalledSoundPack,
    private val deleteTarget: MutableState<InstalledSoundPack?>,
) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = pack
    }
}
