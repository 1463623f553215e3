/*
 * Sets enabled in SoundPackManager, then previews TOGGLE_ON only when enabling; disabling plays
 * nothing.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.sound.SoundPackManager
import app.jalmetra.theme.sound.UiSound

internal suspend fun setSoundEnabled(checked: Boolean) {
    SoundPackManager.setEnabled(checked)
    if (checked) {
        SoundPackManager.preview(UiSound.TOGGLE_ON)
    }
}
