/*
 * A no-argument callback that previews its pack by calling preview on the stored scope. It passes
 * the settings State object itself rather than a snapshot of its value.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.State

import app.jalmetra.theme.sound.InstalledSoundPack
import app.jalmetra.theme.sound.SoundSettings

import kotlinx.coroutines.CoroutineScope

internal class PreviewSoundPackAction(
    private val pack: InstalledSoundPack,
    private val scope: CoroutineScope,
    private val settings: State<SoundSettings>,
) : () -> Unit {
    override fun invoke() {
        scope.preview(settings, pack)
    }
}
