/*
 * Hosts the guest X server screen inside an immersive XR activity and connects its callbacks to
 * mutable fields on ImmersiveXrActivity. Map and unmap callbacks keep a count of non-system
 * windows. That count, with the view model's splash flag and the activity's paused-overlay flag,
 * decides whether the boot splash shows and whether the X server view is paused. Quick-menu
 * callbacks write activity fields. When the session handle is nonzero, they also forward
 * passthrough and overlay visibility to XrNative, and several persist settings for appId. The exit
 * and launch-error paths both end in finish(); the error path first updates the Windows VR status
 * when VR is on.
 */
package app.jalmetra.ui.screen.xr

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import app.jalmetra.PluviaApp
import app.jalmetra.ui.components.BootingSplash
import app.jalmetra.ui.screen.xr.windows.WindowsVrRuntimeConfig
import app.jalmetra.ui.screen.xserver.XServerScreen
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.WineProcessSnapshotHelper
import com.winlator.renderer.VulkanRenderer
import com.winlator.xserver.Window
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

@Composable
internal fun ImmersiveXrContent(
    activity: ImmersiveXrActivity,
    appId: String,
    isOffline: Boolean,
) {
    // Captured here so onExitProcess can pass it to exitSteamApp; it is also a key of that
    // callback's remember.
    val context = LocalContext.current
    // Collected with lifecycle awareness, so splash fields in mainState drive recomposition of the
    // boot overlay below.
    val mainState by activity.viewModel.state.collectAsStateWithLifecycle()

    // Enabled only while a back action is registered; XServerScreen supplies it through
    // registerBackAction further down.
    BackHandler(enabled = activity.backAction != null) {
        activity.backAction?.invoke()
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Each callback is wrapped in remember with activity or appId keys, so XServerScreen gets
        // the same lambda instances across recompositions until a key changes.
        XServerScreen(
            appId = appId,
            bootToContainer = false,
            onWindowMapped = remember(activity, appId) {
                // This flag lives inside the remember block. It survives recomposition but starts
                // over as false if activity or appId changes, so onboarding would be shown again
                // on the next map.
                var onboardingShown = false
                { ctx: Context, window: Window ->
                    val cls = window.className
                    // Only windows whose class name is not a system process count. If a system
                    // window maps first, the count stays 0 and the splash remains, though
                    // onboarding is already flagged.
                    if (!WineProcessSnapshotHelper.isSystemProcessName(cls)) {
                        activity.mappedWindowCount++
                    }
                    // The view model hears about every window, system ones included.
                    activity.viewModel.onWindowMapped(ctx, window, appId)
                    // Set on the first mapped window only, system ones included, so a dismissed
                    // onboarding overlay stays dismissed on later maps.
                    if (!onboardingShown) {
                        onboardingShown = true
                        activity.showControlsOnboarding = true
                    }
                }
            },
            onWindowUnmapped = remember(activity) {
                { window: Window ->
                    val cls = window.className
                    // Uses the same test as the map callback, so a system window never changes the
                    // count in either direction.
                    if (!WineProcessSnapshotHelper.isSystemProcessName(cls)) {
                        // The clamp keeps the count non-negative if more unmaps than counted maps
                        // arrive; from 0 it stays 0 instead of going to -1.
                        activity.mappedWindowCount = (activity.mappedWindowCount - 1).coerceAtLeast(0)
                    }
                }
            },
            isOffline = isOffline,
            registerBackAction = remember(activity) { { cb: () -> Unit -> activity.backAction = cb } },
            onExit = remember(activity) { { activity.finish() } },
            onExitProcess = remember(activity, context, appId) {
                { onComplete: (() -> Unit)? ->
                    activity.viewModel.exitSteamApp(context, appId) {
                        // The caller's completion runs before the activity is finished.
                        onComplete?.invoke()
                        activity.finish()
                    }
                }
            },
            onGameLaunchError = remember(activity, appId) {
                { error: String ->
                    activity.viewModel.onGameLaunchError(error)
                    // Prefer the loaded settings; otherwise read the VR flag from the container,
                    // falling back to the current windowsVrEnabled value.
                    val vrEnabled = if (activity.immersiveSettingsLoaded) {
                        activity.windowsVrEnabled
                    } else {
                        // Tries the cached container first, then loads one. runCatching turns a
                        // load failure into null, so the error path still reaches finish().
                        val container = activity.cachedContainer
                            ?: runCatching { ContainerUtils.getContainer(activity, appId) }.getOrNull()
                        // If a container loads with VR off, the result is false even when
                        // windowsVrEnabled is true. If no container is available, the field value
                        // decides.
                        container?.let { WindowsVrRuntimeConfig.from(it).enabled }
                            ?: activity.windowsVrEnabled
                    }
                    if (vrEnabled) {
                        // The status text is written through runOnUiThread rather than directly
                        // from this callback.
                        activity.runOnUiThread {
                            activity.windowsVrStatus = "Guest stopped: $error"
                        }
                        // The safe call skips notification when no runtime service is attached.
                        activity.windowsVrRuntimeService?.onGuestProcessError(error)
                    }
                    // Runs whether or not VR is on, so any launch error ends the activity.
                    activity.finish()
                }
            },
            immersiveSessionHooks = ImmersiveSessionHooks(
                controls = ImmersiveControls(
                    passthroughEnabled = activity.passthroughEnabled,
                    onPassthroughChange = remember(activity, appId) {
                        { enabled: Boolean ->
                            activity.passthroughEnabled = enabled
                            // A zero handle means there is no session to update. The new value is
                            // still stored above and persisted below.
                            if (activity.xrSessionHandle != 0L) {
                                XrNative.nativeSetPassthroughEnabled(
                                    activity.xrSessionHandle,
                                    enabled,
                                )
                            }
                            // Persisted for this appId after the native update, or without it when
                            // there is no session.
                            activity.persistImmersiveSettings(appId)
                        }
                    },
                    directRenderBlockedByEffects = activity.directRenderBlockedByEffects,
                    onResetScreenEffects = remember(activity) {
                        {
                            // If there is no view or the renderer is not a VulkanRenderer, r is
                            // null, nothing is reset and the blocked flag becomes null.
                            val r = PluviaApp.xServerView?.renderer as? VulkanRenderer
                            r?.resetScreenEffects()
                            activity.directRenderBlockedByEffects = r?.isEffectsRequireCompositor()
                            Timber.i("Immersive: screen effects reset from quick menu, blocked=%s", activity.directRenderBlockedByEffects)
                        }
                    },
                    resizeHandlesEnabled = activity.resizeHandlesEnabled,
                    onResizeHandlesChange = remember(activity) {
                        { enabled: Boolean ->
                            activity.resizeHandlesEnabled = enabled
                            // Pointer mode always takes the same value as the resize handles,
                            // which is why the log prints enabled twice.
                            activity.xrPointerModeActive = enabled
                            // Both hands' last action-pressed flags are cleared on every toggle,
                            // on and off.
                            activity.lastLeftActionPressed = false
                            activity.lastRightActionPressed = false
                            // Turning handles off also drops any grab hand and marks both pointer
                            // cursors invalid.
                            if (!enabled) {
                                activity.pointerGrabHand = null
                                activity.pointerCursorLeftValid = false
                                activity.pointerCursorRightValid = false
                            }
                            Timber.i("Immersive: resize handles toggled %s from quick menu, pointer mode now %s", enabled, enabled)
                        }
                    },
                    windowsVrEnabled = activity.windowsVrEnabled,
                    onWindowsVrChange = remember(activity, appId) {
                        { enabled: Boolean ->
                            activity.windowsVrEnabled = enabled
                            // Only the status text changes here; nothing restarts the runtime.
                            activity.windowsVrStatus = if (enabled) "Restart required" else "Disabled"
                            activity.persistImmersiveSettings(appId)
                        }
                    },
                    openCompositeEnabled = activity.openCompositeEnabled,
                    onOpenCompositeChange = remember(activity, appId) {
                        { enabled: Boolean ->
                            activity.openCompositeEnabled = enabled
                            // When toggling, reset status to indicate a restart is needed
                            activity.windowsVrStatus = "Restart required"
                            // Unlike onWindowsVrChange, the status reads "Restart required" in
                            // both directions.
                            activity.persistImmersiveSettings(appId)
                        }
                    },
                    windowsVrStatusText = activity.windowsVrStatus,
                    infoText = if (activity.openCompositeEnabled) "OpenVR compatibility" else "Native OpenXR",
                    onTestAction = remember(activity) {
                        {
                            // Runs on the IO dispatcher inside lifecycleScope, so the launch block
                            // is cancelled when the activity's lifecycle is destroyed.
                            activity.lifecycleScope.launch(Dispatchers.IO) {
                                immersiveLaunchBlock(
                                    activity = activity,
                                    pendingPortraitRotate = ::markPendingPortraitRotate,
                                    setBootSplashVisible = ::setBootSplashVisible,
                                    setStartupStatus = ::setStartupStatus,
                                    submitVulkanSurfaceToVr = ::submitVulkanSurfaceToVr,
                                )
                            }
                        }
                    },
                ),
                windowsVrRuntimeService = activity.windowsVrRuntimeService,
                onQuickMenuVisibilityChange = remember(activity) {
                    { visible: Boolean ->
                        Timber.i("Immersive: quick menu visibility changed to %b", visible)
                        // Stored whether or not a session exists.
                        activity.quickMenuVisible = visible
                        // Native overlay visibility is only pushed while the session handle is
                        // nonzero.
                        if (activity.xrSessionHandle != 0L) {
                            XrNative.nativeSetWindowsOverlayVisible(
                                activity.xrSessionHandle,
                                visible,
                            )
                        }
                        // Re-evaluate screen effects when the quick menu opens
                        if (visible) {
                            // The blocked flag is recomputed only when the menu opens; closing the
                            // menu leaves the last value.
                            val r = PluviaApp.xServerView?.renderer as? VulkanRenderer
                            activity.directRenderBlockedByEffects = r?.isEffectsRequireCompositor()
                        }
                    }
                },
                // Hand the quick menu's focus-navigation callbacks to the activity.
                onQuickMenuFocusManagerReady = remember(activity) {
                    { fm: FocusManager -> activity.quickMenuFocusManager = fm }
                },
                onQuickMenuCycleTabReady = remember(activity) {
                    { fn -> activity.quickMenuCycleTab = fn }
                },
                onQuickMenuAdjustmentControlReady = remember(activity) {
                    { fn -> activity.quickMenuAdjustmentControl = fn }
                },
                onQuickMenuFocusTabRailReady = remember(activity) {
                    { fn -> activity.quickMenuFocusTabRail = fn }
                },
                onQuickMenuFocusExitGuestReady = remember(activity) {
                    { fn -> activity.quickMenuFocusExit = fn }
                },
                onQuickMenuFocusedActivateReady = remember(activity) {
                    { fn -> activity.quickMenuFocusedActivate = fn }
                },
                onQuickMenuToggleReady = remember(activity) {
                    { fn -> activity.quickMenuToggle = fn }
                },
                onQuickMenuSetStartHeldReady = remember(activity) {
                    { fn -> activity.quickMenuSetStartHeld = fn }
                },
            ),
        )

        // Boot overlay while no guest window has been mapped yet.
        val shouldShowBootOverlay = mainState.showBootingSplash &&
            activity.mappedWindowCount == 0 &&
            !activity.overlayPausedUi
        // Keyed on the boolean, this runs at first composition and again only when the value
        // flips. With the splash up, the view cannot be clicked or focused and is paused; when it
        // drops, the view becomes interactive and is resumed.
        LaunchedEffect(shouldShowBootOverlay) {
            if (shouldShowBootOverlay) {
                activity.xServerView.isClickable = false
                activity.xServerView.isFocusable = false
                activity.xServerView.isFocusableInTouchMode = false
                activity.xServerView.onPause()
            } else {
                activity.xServerView.isClickable = true
                activity.xServerView.isFocusable = true
                activity.xServerView.isFocusableInTouchMode = true
                activity.xServerView.onResume()
            }
        }
        // Uses the same condition as the pause effect, so the splash and the paused view appear
        // and disappear together.
        BootingSplash(
            visible = shouldShowBootOverlay,
            statusText = mainState.bootingSplashText,
            imageLoader = mainState.bootingSplashHeroImageUrl,
            bootAd = mainState.bootAd,
        )

        // Controls onboarding overlay.
        ImmersiveControlsOnboarding(
            visible = activity.showControlsOnboarding,
            onDismiss = remember(activity) { { activity.showControlsOnboarding = false } },
        )
        // The mode-change indicator follows pointer mode, which the resize-handle toggle sets.
        val immersiveModeFeedbackVisible =
            activity.xrPointerModeActive
        ImmersiveModeChangeIndicator(
            visible = immersiveModeFeedbackVisible,
        )
    }
}
