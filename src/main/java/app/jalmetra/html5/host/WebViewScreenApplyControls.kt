/*
 * Applies the chosen controls profile to an HTML5 game session in three steps. First it may seed
 * overlay bindings into the profile. Then, when the app id yields a slug, it saves the profile id
 * and smart-overlay visibility to the container and mirrors them into Compose state. Finally it
 * repaints the input controls view, but only when seeding changed something.
 */
package app.jalmetra.html5.host

import android.content.Context
import androidx.compose.runtime.MutableState
import app.jalmetra.PluviaApp
import app.jalmetra.html5.input.Html5OverlaySeed
import app.jalmetra.html5.profile.EngineProfile
import app.jalmetra.runtime.WebViewContainer
import com.winlator.inputcontrols.Binding
import com.winlator.inputcontrols.ControlsProfile
import com.winlator.inputcontrols.InputControlsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal class WebViewScreenApplyControls(
    private val profile: EngineProfile?,
    private val context: Context,
    private val activeControlsProfile: ControlsProfile,
    private val packSynthMap: Map<Binding, Binding>,
    private val appId: String,
    private val smartOverlayVisible: Boolean,
    private val containerState: MutableState<WebViewContainer>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        // HTML5 overlay seed — only for profiles that declare an overlay
        // (profile.overlay != null).
        val seedChanged = if (profile?.overlay != null) {
            // seedIfEmpty returns a Boolean, and that result alone decides whether the repaint at
            // the end happens.
            Html5OverlaySeed.seedIfEmpty(
                context,
                activeControlsProfile,
                InputControlsManager(context),
                packSynthMap,
            )
        } else {
            false
        }
        // When no slug can be derived, nothing is saved and containerState is left untouched.
        val slug = WebViewScreenViewModel.slugFromAppId(appId)
        if (slug != null) {
            // copy keeps every other container field as it was and changes only these two.
            val updated = containerState.value.copy(
                controlsProfileId = activeControlsProfile.id,
                htmlSmartControlsOverlayVisible = smartOverlayVisible,
            )
            // A failed save is only logged. Compose state is still set to updated below, so memory
            // and disk can disagree.
            runCatching {
                WebViewContainer.save(slug, updated)
            }.onFailure {
                Timber.tag("WebViewScreen").w(it, "controlsProfileId persist failed")
            }
            // Keep the Compose-side copy in sync with the saved container.
            withContext(Dispatchers.Main) {
                containerState.value = updated
            }
        }

        // Repaint the overlay if the seed actually wrote bindings.
        if (seedChanged) {
            withContext(Dispatchers.Main) {
                // If no InputControlsView is registered, the let is skipped and no repaint
                // happens.
                PluviaApp.inputControlsView?.let { icv ->
                    icv.post {
                        activeControlsProfile.loadElements(icv)
                        icv.invalidate()
                    }
                }
            }
        }
    }
}
