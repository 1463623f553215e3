package app.jalmetra.html5.host

import android.content.Context
import android.view.KeyEvent
import android.webkit.WebView

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

import app.jalmetra.PluviaApp
import app.jalmetra.events.AndroidEvent
import app.jalmetra.html5.input.Html5InputController
import app.jalmetra.html5.input.Html5InputSynthesizer
import app.jalmetra.html5.packed.PackedArchive
import app.jalmetra.html5.shim.SteamworksJsBridge

import com.winlator.inputcontrols.ExternalController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.apache.commons.compress.archivers.zip.ZipFile

/**
 * Manages the lifecycle and registration of the event handlers and the disposal of all HTML5 session resources.
 */
@Composable
fun Html5TeardownEffect(
    containerId: String,
    context: Context,
    webView: WebView,
    appId: String,
    engineProfile: String,
    onExit: (() -> Unit) -> Unit,
    viewModel: WebViewScreenViewModel,
    html5InputController: Html5InputController,
    html5InputSynthesizer: Html5InputSynthesizer,
    steamworksBridge: SteamworksJsBridge,
    c3Setup: C3WorkerShimSetup?,
    packedArchive: PackedArchive?,
    tpatchOverlays: List<ZipFile>,
    electronSetup: ElectronAsarSetup?,
    isQuickMenuOpen: () -> Boolean,
    isManualResumeWaiting: () -> Boolean,
    onResumeFromManual: () -> Unit,
) {
    // The event listeners are registered once per containerId, so they read these
    // callbacks through rememberUpdatedState to always see the current ones.
    val currentIsQuickMenuOpen by rememberUpdatedState(isQuickMenuOpen)
    val currentIsManualResumeWaiting by rememberUpdatedState(isManualResumeWaiting)
    val currentOnResumeFromManual by rememberUpdatedState(onResumeFromManual)

    // Keying on containerId disposes the previous session's handlers and registers fresh ones
    // whenever the container changes, and records a new session start.
    DisposableEffect(containerId) {
        Html5SessionTelemetry.sessionStarted()
        // Back goes through the OnBackPressedDispatcher; nothing happens when the
        // Context isn't a ComponentActivity.
        val onBack: (AndroidEvent.BackPressed) -> Unit = {
            (context as? ComponentActivity)?.onBackPressedDispatcher?.onBackPressed()
        }
        PluviaApp.events.on<AndroidEvent.BackPressed>(onBack)

        // Per-session external-controller listeners; they are removed again in onDispose.
        val onKeyEvent: (AndroidEvent.KeyEvent) -> Boolean = { ev ->
            val isController = ExternalController.isGameController(ev.event.device)
            if (currentIsManualResumeWaiting()) {
                // While waiting for a manual resume, only Enter/A/Start resume the session
                when (ev.event.keyCode) {
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_BUTTON_A,
                    KeyEvent.KEYCODE_BUTTON_START,
                    -> {
                        // Only the first key-down resumes; key-up and auto-repeat events of these
                        // keys are still reported as handled.
                        if (ev.event.action == KeyEvent.ACTION_DOWN && ev.event.repeatCount == 0) {
                            currentOnResumeFromManual()
                        }
                        true
                    }
                    else -> false
                }
            } else if (isController && !currentIsQuickMenuOpen()) {
                // Normal session mode: forward to the input controller
                html5InputController.onKeyEvent(ev.event)
            } else {
                // Keys from non-controller devices, or any key while the quick menu is open, are
                // reported as not handled.
                false
            }
        }
        // Motion events are not held back while a manual resume is pending; a null event is
        // reported as not handled.
        val onMotionEvent: (AndroidEvent.MotionEvent) -> Boolean = { ev ->
            val isController = ExternalController.isGameController(ev.event?.device)
            val e = ev.event
            if (isController && e != null && !currentIsQuickMenuOpen()) {
                html5InputController.onMotionEvent(e)
            } else {
                false
            }
        }
        // Subscribed unconditionally.
        PluviaApp.events.on<AndroidEvent.KeyEvent>(onKeyEvent)
        PluviaApp.events.on<AndroidEvent.MotionEvent>(onMotionEvent)

        onDispose {
            // Take the session's handlers off the bus before tearing down the session.
            PluviaApp.events.off<AndroidEvent.KeyEvent>(onKeyEvent)
            PluviaApp.events.off<AndroidEvent.MotionEvent>(onMotionEvent)
            PluviaApp.events.off<AndroidEvent.BackPressed>(onBack)

            // The cleanup below runs only when onExit invokes the block it is given.
            onExit {
                c3Setup?.let { setup ->
                    CoroutineScope(Dispatchers.Default).launch {
                        // Failures are ignored so the teardown can go on if the WebView is already gone.
                        withContext(Dispatchers.Main) {
                            // WebView methods must be called on the main thread, so the flush is
                            // switched to Dispatchers.Main.
                            runCatching { setup.kickOffExitFlush(webView) }
                        }
                    }
                }
                // Each close failure is ignored so one failing archive does not stop the rest from
                // being closed.
                tpatchOverlays.forEach { runCatching { it.close() } }
            }
        }
    }
}
