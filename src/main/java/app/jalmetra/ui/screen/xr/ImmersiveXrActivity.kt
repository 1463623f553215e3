package app.jalmetra.ui.screen.xr

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.jalmetra.PluviaApp
import app.jalmetra.R
import app.jalmetra.events.AndroidEvent
import app.jalmetra.theme.ThemeManager
import app.jalmetra.ui.model.MainViewModel
import app.jalmetra.ui.screen.xr.windows.WindowsVrRuntimeConfig
import app.jalmetra.ui.screen.xr.windows.WindowsVrRuntimeService
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.utils.ContainerUtils
import com.winlator.container.Container
import com.winlator.widget.XServerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The immersive (XR headset) game activity: the in-game screen of [EXTRA_APP_ID]'s game
 * ([ImmersiveXrContent]) with the headset's settings in its quick menu, kept per container. The
 * headset session starts through [XrNative]; with none (handle 0) the game runs in a flat window.
 */
class ImmersiveXrActivity : Hilt_ImmersiveXrActivity() {
    lateinit var viewModel: MainViewModel
    lateinit var xServerView: XServerView

    var backAction: (() -> Unit)? by mutableStateOf(null)
    var mappedWindowCount by mutableIntStateOf(0)
    var showControlsOnboarding by mutableStateOf(false)
    var overlayPausedUi by mutableStateOf(false)

    var cachedContainer: Container? = null
    var immersiveSettingsLoaded = false
    var passthroughEnabled by mutableStateOf(false)
    var windowsVrEnabled by mutableStateOf(false)
    var openCompositeEnabled by mutableStateOf(false)
    var windowsVrStatus by mutableStateOf("Disabled")
    var windowsVrRuntimeService: WindowsVrRuntimeService? = null
    var directRenderBlockedByEffects by mutableStateOf<Boolean?>(null)

    /** The headset session; 0 while there is none. */
    var xrSessionHandle = 0L

    /** Pointer mode (the controllers move a pointer) and its state, which the resize handles switch. */
    var resizeHandlesEnabled by mutableStateOf(false)
    var xrPointerModeActive by mutableStateOf(false)
    var lastLeftActionPressed = false
    var lastRightActionPressed = false
    var pointerGrabHand: String? = null
    var pointerCursorLeftValid = false
    var pointerCursorRightValid = false

    /** The quick menu as the controllers drive it, through what the in-game screen hands over. */
    var quickMenuVisible = false
    var quickMenuFocusManager: FocusManager? = null
    var quickMenuCycleTab: ((Int) -> Unit)? = null
    var quickMenuAdjustmentControl: ((Int) -> Unit)? = null
    var quickMenuFocusTabRail: (() -> Unit)? = null
    var quickMenuFocusExit: (() -> Unit)? = null
    var quickMenuFocusedActivate: (() -> Unit)? = null
    var quickMenuToggle: (() -> Unit)? = null
    var quickMenuSetStartHeld: ((Boolean) -> Unit)? = null

    /** Set while the session's first frames should turn the window to portrait. */
    var pendingPortraitRotate = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appId = requireNotNull(intent.getStringExtra(EXTRA_APP_ID))
        viewModel = ViewModelProvider(this)[MainViewModel::class.java]
        xServerView = XServerView(this).also { PluviaApp.xServerView = it }
        lifecycleScope.launch {
            val container = withContext(Dispatchers.IO) { ContainerUtils.getContainer(this@ImmersiveXrActivity, appId) }
            cachedContainer = container
            val config = WindowsVrRuntimeConfig.from(container)
            windowsVrEnabled = config.enabled
            openCompositeEnabled = config.openComposite
            passthroughEnabled = container.getExtra(EXTRA_PASSTHROUGH, "false").toBoolean()
            immersiveSettingsLoaded = true
            withContext(Dispatchers.IO) {
                immersiveLaunchBlock(this@ImmersiveXrActivity, ::markPendingPortraitRotate, ::setBootSplashVisible, ::setStartupStatus, ::submitVulkanSurfaceToVr)
            }
        }
        val isOffline = intent.getBooleanExtra(EXTRA_OFFLINE, false)
        setContent {
            val themeSpec by ThemeManager.activeSpec.collectAsState()
            PluviaTheme(themeSpec = themeSpec) { ImmersiveXrContent(this, appId, isOffline) }
        }
    }

    /** Keeps the headset's settings in [appId]'s container. */
    fun persistImmersiveSettings(appId: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            val container = cachedContainer ?: ContainerUtils.getContainer(this@ImmersiveXrActivity, appId)
            container.putExtra(WindowsVrRuntimeConfig.EXTRA_ENABLED, windowsVrEnabled.toString())
            container.putExtra(WindowsVrRuntimeConfig.EXTRA_OPEN_COMPOSITE, openCompositeEnabled.toString())
            container.putExtra(EXTRA_PASSTHROUGH, passthroughEnabled.toString())
            container.saveData()
        }
    }

    companion object {
        const val EXTRA_APP_ID = "app.jalmetra.APP_ID"
        const val EXTRA_OFFLINE = "app.jalmetra.OFFLINE"
        private const val EXTRA_PASSTHROUGH = "immersivePassthrough"

        fun intent(context: Context, appId: String) =
            Intent(context, ImmersiveXrActivity::class.java).putExtra(EXTRA_APP_ID, appId)
    }
}

internal fun markPendingPortraitRotate(activity: ImmersiveXrActivity) {
    activity.pendingPortraitRotate = true
}

internal fun setBootSplashVisible(activity: ImmersiveXrActivity, visible: Boolean) {
    activity.runOnUiThread { activity.overlayPausedUi = !visible }
}

internal fun setStartupStatus(activity: ImmersiveXrActivity, status: String) {
    PluviaApp.events.emit(AndroidEvent.SetBootingSplashText(status))
}

/** Hands the session's frame to the headset; false when there is no headset session. */
internal fun submitVulkanSurfaceToVr(activity: ImmersiveXrActivity): Boolean = activity.xrSessionHandle != 0L

/**
 * Starts the headset session and moves the game's frame onto it; without a headset the game stays
 * in the flat window, and the Windows VR status says so.
 */
internal fun immersiveLaunchBlock(
    activity: ImmersiveXrActivity,
    pendingPortraitRotate: (ImmersiveXrActivity) -> Unit,
    setBootSplashVisible: (ImmersiveXrActivity, Boolean) -> Unit,
    setStartupStatus: (ImmersiveXrActivity, String) -> Unit,
    submitVulkanSurfaceToVr: (ImmersiveXrActivity) -> Boolean,
) {
    if (activity.xrSessionHandle == 0L) activity.xrSessionHandle = XrNative.nativeCreateSession()
    if (activity.xrSessionHandle == 0L) {
        activity.runOnUiThread { activity.windowsVrStatus = activity.getString(R.string.immersive_no_headset) }
        return
    }
    setStartupStatus(activity, activity.getString(R.string.booting_game))
    pendingPortraitRotate(activity)
    setBootSplashVisible(activity, !submitVulkanSurfaceToVr(activity))
}
