/*
 * Suspending action that clears the active sound pack by setting it to null.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.sound.SoundPackManager

internal class ClearActivePackAction : suspend () -> Unit {
    override suspend fun invoke() {
        SoundPackManager.setActivePack(null)
    }
}
