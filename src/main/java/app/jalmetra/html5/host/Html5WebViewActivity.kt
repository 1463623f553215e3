package app.jalmetra.html5.host

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.webkit.WebResourceResponse
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import app.jalmetra.PluviaApp
import app.jalmetra.data.GameSource
import app.jalmetra.events.AndroidEvent
import app.jalmetra.html5.asar.AsarArchive
import app.jalmetra.html5.asar.AsarAssetInterceptor
import app.jalmetra.html5.diag.Html5DebugRun
import app.jalmetra.html5.diag.Html5ProbeWebView
import app.jalmetra.html5.input.Html5InputController
import app.jalmetra.html5.input.Html5InputSynthesizer
import app.jalmetra.html5.packed.PackedArchive
import app.jalmetra.html5.packed.ZipPackedArchive
import app.jalmetra.html5.profile.EngineProfile
import app.jalmetra.html5.profile.InputSpec
import app.jalmetra.html5.shim.Html5AchievementSeed
import app.jalmetra.html5.shim.Html5DiagnosticBridge
import app.jalmetra.html5.shim.ShimBundles
import app.jalmetra.html5.shim.SteamworksJsBridge
import app.jalmetra.runtime.WebViewContainer
import app.jalmetra.ui.screen.xserver.AchievementNotice
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.DebugReportUtils
import app.jalmetra.utils.DebugRunParamsHolder
import com.winlator.inputcontrols.InputControlsManager
import com.winlator.widget.InputControlsView
import dagger.hilt.android.EntryPointAccessors
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.apache.commons.compress.archivers.zip.ZipFile

/**
 * The web player: runs [EXTRA_APP_ID]'s HTML5 game in a WebView, its pages served from the game's
 * files as [Html5Routing] finds them, its entry page with its engine's shims ([resolveShimUrls]).
 * The session's start and exit are reported
 * ([Html5SessionTelemetry]), and an armed debug run records it ([Html5DebugRun]); leaving closes
 * the archive the pages come from.
 */
class Html5WebViewActivity : ComponentActivity() {
    private var archive: AutoCloseable? = null
    private var engineId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The runtime starts once per process before a page loads; a WebView it refuses closes the player, with its message.
        if (!runBlocking { Html5Runtime.ensureInitialized(this@Html5WebViewActivity) }) return finish()
        val appId = requireNotNull(intent.getStringExtra(EXTRA_APP_ID))
        val game = Html5Routing.find(appId)
        engineId = game?.engineId
        val source: (Uri) -> WebResourceResponse? = when (game?.kind) {
            null -> WebViewScreenSourceNone
            Html5Routing.Kind.FOLDER -> WebViewScreenSourceAssetInterceptor(AssetInterceptor(File(game.file, game.webRoot)))
            Html5Routing.Kind.ZIP -> ZipPackedArchive(ZipFile.builder().setFile(game.file).get())
                .also { archive = it }.let { WebViewScreenSourceZipInterceptor(ZipAssetInterceptor(it, game.webRoot)) }
            Html5Routing.Kind.ASAR -> AsarArchive(game.file).also { archive = it }.let { WebViewScreenSourceAsarInterceptor(AsarAssetInterceptor(it, game.webRoot)) }
        }
        val profile = game?.let { EngineProfile.forEngine(this, it.engineId) }
        // The web player's own settings for the game: those kept for it, else its defaults.
        val settings = game?.let { ContainerUtils.loadWebViewContainerForAppId(appId) ?: WebViewContainer(it.engineId, it.webRoot) }
        // A debug run armed for the game (support's fix request) records this session, and the app's log beside it.
        val debugRun = game != null && DebugRunParamsHolder.take(appId) != null
        if (settings != null && debugRun) {
            lifecycleScope.launch {
                WebViewScreenDebugRun(this@Html5WebViewActivity, appId, profile, mutableStateOf(settings)).invoke(this)
                Html5DebugRun.attachWindow(this@Html5WebViewActivity, window)
            }
        }
        // The game's entry page gets the shims of its engine's profile, served beside its pages.
        val shims = resolveShimUrls(profile, InputSpec().mode, debugRun = debugRun)
        val served: (Uri) -> WebResourceResponse? = { uri ->
            ShimBundles.serve(this, uri)
                ?: source(uri)?.let { page -> if (WebViewOrigin.pathOf(uri) == WebViewOrigin.ENTRY_POINT) ShimBundles.inject(page, shims) else page }
        }
        // An engine that declares an overlay, or a controls profile the game's settings keep, puts on-screen controls over the
        // page, from that profile (a new one of the game's own, which the overlay seed lays out, when none is kept).
        val controlsManager = InputControlsManager(this)
        val controls = settings?.let { kept ->
            kept.controlsProfileId?.let { id -> controlsManager.loadProfiles().firstOrNull { it.id == id } }
                ?: if (profile?.overlay != null) controlsManager.createProfile(appId) else null
        }
        val controlsView = if (settings != null && controls != null) {
            InputControlsView(this).apply { setProfile(controls); controls.loadElements(this); isVisible = settings.htmlSmartControlsOverlayVisible }
        } else null
        PluviaApp.inputControlsView = controlsView
        // A Steam game's page gets its achievements and stats through its Steamworks, kept beside the player's other files.
        val steamAppId = appId.takeIf { runCatching { ContainerUtils.extractGameSourceFromContainerId(it) }.getOrNull() == GameSource.STEAM }
            ?.let(ContainerUtils::extractGameIdFromContainerId)
        val steamworksBridge = SteamworksJsBridge(steamAppId?.let { Html5AchievementSeed.file(this, it) })
        Html5SessionTelemetry.sessionStarted()
        val viewModel = WebViewScreenViewModel(
            applicationContext,
            EntryPointAccessors.fromApplication(this, ContainerUtils.Html5SaveSyncEntryPoint::class.java).html5SaveSyncService(),
            Html5DiagnosticBridge(applicationContext),
        )
        setContent {
            WebViewScreen(WebViewOrigin.urlFor(appId), served, onRendererGone = Html5SessionTelemetry::markRendererGone, onExit = ::finish, overlay = controlsView,
                javascriptInterfaces = mapOf(SteamworksJsBridge.NAME to steamworksBridge)) { webView ->
                // A controller's keys and sticks reach the page while the session runs; leaving takes them off.
                val synthesizer = remember(webView) { Html5InputSynthesizer(webView) }
                val settingsState = settings?.let { remember { mutableStateOf(it) } }
                if (settingsState != null && controls != null && controlsView != null) {
                    // The on-screen controls' keys reach the page too; their profile is laid out and kept in the game's settings.
                    controlsView.inputSink = { synthesizer.controls }
                    LaunchedEffect(controls) {
                        WebViewScreenApplyControls(profile, this@Html5WebViewActivity, controls, emptyMap(), appId, settingsState.value.htmlSmartControlsOverlayVisible, settingsState).invoke(this)
                    }
                }
                // The bridge starts with Steam's achievements (or those the player kept), and the ones the page earns are announced over it.
                if (settingsState != null) LaunchedEffect(Unit) { WebViewScreenAchievementSeed(this@Html5WebViewActivity, steamAppId, settingsState, steamworksBridge).invoke(this) }
                Box(Modifier.fillMaxSize()) { AchievementNotice(Modifier.align(Alignment.TopCenter)) }
                // A debug run records the WebView's capabilities, which a page of their own reports.
                if (debugRun) Html5ProbeWebView(onReport = Html5DebugRun::onProbe)
                Html5TeardownEffect(
                    containerId = appId, context = this, webView = webView, appId = appId, engineProfile = engineId.orEmpty(),
                    onExit = { teardown -> teardown() }, viewModel = viewModel,
                    html5InputController = remember(synthesizer) { Html5InputController(synthesizer) }, html5InputSynthesizer = synthesizer,
                    steamworksBridge = steamworksBridge, c3Setup = remember { if (profile?.workerShim == true) C3WorkerShimSetup() else null },
                    packedArchive = archive as? PackedArchive, tpatchOverlays = emptyList(), electronSetup = null,
                    isQuickMenuOpen = { false }, isManualResumeWaiting = { false }, onResumeFromManual = {},
                )
            }
        }
    }

    /** Keys and joystick motion reach the session's listeners (a controller's, [Html5TeardownEffect]) first; one that answers true consumes them. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        PluviaApp.events.emit(AndroidEvent.KeyEvent(event)).contains(true) || super.dispatchKeyEvent(event)

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
        PluviaApp.events.emit(AndroidEvent.MotionEvent(event)).contains(true) || super.dispatchGenericMotionEvent(event)

    override fun onDestroy() {
        if (isFinishing) {
            Html5DebugRun.finish()
            DebugReportUtils.stopLogcatCapture()
            Html5SessionTelemetry.captureExit(this, intent.getStringExtra(EXTRA_APP_ID).orEmpty(), engineId)
        }
        archive?.close()
        if (PluviaApp.inputControlsView?.context === this) PluviaApp.inputControlsView = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_APP_ID = "app.jalmetra.APP_ID"

        fun intent(context: Context, appId: String) = Intent(context, Html5WebViewActivity::class.java).putExtra(EXTRA_APP_ID, appId)
    }
}
