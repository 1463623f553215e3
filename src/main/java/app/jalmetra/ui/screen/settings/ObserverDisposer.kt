/*
 * Adapts a lifecycle observer into a Compose disposal result, so leaving composition unregisters
 * it.
 */
package app.jalmetra.ui.screen.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ObserverDisposer(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Removes only this observer; other observers on the same owner stay registered.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
