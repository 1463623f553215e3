/*
 * Invoking it only writes its pack into the shared deleteTarget state, replacing any earlier
 * value; it deletes nothing.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.MutableState

import app.jalmetra.theme.sound.InstalledSoundPack

private class PackDeleteRequest(
    private val pack: InstalledSoundPack,
    private val deleteTarget: MutableState<InstalledSoundPack?>,
) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = pack
    }
}
