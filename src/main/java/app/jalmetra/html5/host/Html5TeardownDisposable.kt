/*
 * Unregisters a screen's key, motion and back-press handlers when a Compose effect is disposed,
 * then launches the rest of the teardown on the runtime scope. The removal of the handlers and the
 * clearing of PluviaApp.inputControlsView run synchronously inside dispose. Releasing the C3
 * worker shim and calling Html5Teardown.teardown run afterwards in one coroutine, in that order.
 * View-model, policy and activity calls reach the teardown only as lambdas.
 */
package app.jalmetra.html5.host

import android.content.Context
import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult

import app.jalmetra.PluviaApp
import app.jalmetra.events.AndroidEvent
import app.jalmetra.html5.input.Html5InputController
import app.jalmetra.html5.input.Html5InputSynthesizer
import app.jalmetra.html5.packed.PackedArchive
import app.jalmetra.html5.shim.SteamworksJsBridge

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Holds the objects the teardown needs, fixed at construction, so dispose reads nothing from the
 * composition.
 */
class Html5TeardownDisposable(
    private val onKeyEvent: (AndroidEvent.KeyEvent) -> Unit,
    private val onMotionEvent: (AndroidEvent.MotionEvent) -> Unit,
    private val onBack: (AndroidEvent.BackPressed) -> Unit,
    private val webView: WebView,
    private val c3Setup: C3WorkerShimSetup,
    private val steamworksBridge: SteamworksJsBridge,
    private val html5InputController: Html5InputController,
    private val html5InputSynthesizer: Html5InputSynthesizer,
    private val packedArchive: PackedArchive?,
    private val tpatchOverlays: List<*>,
    private val electronSetup: ElectronAsarSetup,
    private val appId: String,
    private val onExit: (Any?) -> Unit,
    private val viewModel: WebViewScreenViewModel,
    private val context: android.content.Context,
    private val engineProfile: String,
) : DisposableEffectResult {
    override fun dispose() {
        Timber.tag("WebViewScreen").d("onDispose — kicking off async teardown")
        // Removing the handlers before launching means later key, motion and back events no longer
        // reach them while the asynchronous teardown is still running.
        PluviaApp.events.off<AndroidEvent.KeyEvent, Unit>(onKeyEvent)
        PluviaApp.events.off<AndroidEvent.MotionEvent, Unit>(onMotionEvent)
        PluviaApp.events.off<AndroidEvent.BackPressed, Unit>(onBack)
        PluviaApp.inputControlsView = null

        // Teardown runs on the runtime scope and must not be cancelled
        // together with the composition that is being disposed.
        Html5Runtime.scope.launch(NonCancellable) {
            // Running in the same coroutine, the shim release always finishes before Html5Teardown
            // starts.
            c3Setup.release()
            // Each view-model and activity step is a lambda, so Html5Teardown decides whether and
            // when it runs; keepInputControlsView, for example, is read at that moment rather than
            // at dispose time.
            Html5Teardown.teardown(
                webView = webView,
                shim = steamworksBridge,
                controller = html5InputController,
                synthesizer = html5InputSynthesizer,
                packedArchive = packedArchive,
                tpatchOverlays = tpatchOverlays,
                electronSetup = electronSetup,
                appId = appId,
                onExit = onExit,
                keepInputControlsView = { viewModel.shouldKeepHtml5InputControlsView() },
                disableInputControlsOverlay = {
                    viewModel.disableHtml5InputControlsOverlay(context)
                },
                evictEngineFromPrefs = { viewModel.evictEngineFromPrefs(engineProfile) },
                isCorePinned = { HotSwapPolicy.isCorePinned(it) },
                clearKillProtection = { Html5WebViewActivity.clearKillProtection() },
            )
        }
    }
}
