package app.jalmetra.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import app.jalmetra.R
import app.jalmetra.billing.Membership
import app.jalmetra.data.GameSource
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.RecommendedGame
import app.jalmetra.html5.diag.Html5DebugRun
import app.jalmetra.html5.host.Html5Routing
import app.jalmetra.html5.host.Html5WebViewActivity
import app.jalmetra.optimize.OptimizeController
import app.jalmetra.ui.component.ThemedTopBar
import app.jalmetra.ui.component.dialog.OptimizeCardHost
import app.jalmetra.ui.components.BootingSplash
import app.jalmetra.ui.model.MainViewModel
import app.jalmetra.ui.screen.PluviaScreen
import app.jalmetra.ui.screen.library.LibraryScreen
import app.jalmetra.ui.screen.library.appscreen.CustomGameAppScreen
import app.jalmetra.ui.screen.library.appscreen.AmazonAppScreen
import app.jalmetra.ui.screen.library.appscreen.EpicAppScreen
import app.jalmetra.ui.screen.library.appscreen.SteamAppScreen
import app.jalmetra.ui.screen.library.appscreen.GOGAppScreen
import app.jalmetra.ui.screen.settings.SettingsScreen
import app.jalmetra.ui.screen.support.SupportScreen
import app.jalmetra.ui.screen.support.SupportUpgradeDialog
import app.jalmetra.ui.screen.xr.ImmersiveXrActivity
import app.jalmetra.ui.screen.xserver.XServerScreen
import app.jalmetra.ui.theme.OptionsMenuButton
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.ThemeBackdrop
import app.jalmetra.ui.theme.ThemeTitle
import app.jalmetra.ui.theme.ThemedDropdownMenuItem
import app.jalmetra.ui.util.PageSoundOnOpenChange
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.ui.util.UiSoundLifecycle
import app.jalmetra.utils.ContainerUtils
import app.jalmetra.utils.WineProcessSnapshotHelper
import app.jalmetra.xupermax.ImportActivity

/** The game whose container's desktop a page's options menu asked to open; [PluviaMain] opens it. */
internal val containerBootRequest = mutableStateOf<String?>(null)

/**
 * Starts game [appId] where it plays: a game switched to the web player there, a container set to
 * immersive mode in the headset's activity, any other in its container's session.
 */
private fun play(context: Context, navController: NavHostController, appId: String) {
    if (Html5Routing.isHtml5App(context, appId)) {
        context.startActivity(Html5WebViewActivity.intent(context, appId))
    } else if (ContainerUtils.hasContainer(context, appId) && ContainerUtils.getContainer(context, appId).launchImmersiveMode) {
        context.startActivity(ImmersiveXrActivity.intent(context, appId))
    } else {
        navController.navigate(PluviaScreen.XServer.of(appId))
    }
}

/**
 * The app's navigation host over the theme's backdrop: one destination per [PluviaScreen] whose
 * screen exists, with the snackbar that shows [SnackbarManager]'s messages over every screen, the
 * UI sounds and menu music while the app is in front and no game runs, and the Optimize card a
 * finished session queued (once no game runs). Home is the library of [libraryItems] with the
 * day's GOG pick, [dailyPick]; a GOG or custom game's card opens its page, and Play there its
 * session (in [ImmersiveXrActivity] when its container is set to immersive mode), which
 * [mainViewModel] ends.
 */
@Composable
fun PluviaMain(
    navController: NavHostController = rememberNavController(),
    startRoute: String = PluviaScreen.Home.route,
    libraryItems: List<LibraryItem> = emptyList(),
    dailyPick: RecommendedGame? = null,
    mainViewModel: MainViewModel,
) {
    val snackbarHostState = remember { SnackbarHostState() }
    LaunchedEffect(Unit) {
        SnackbarManager.messages.collect { snackbarHostState.showSnackbar(it) }
    }
    ThemeBackdrop()
    // A game's page rings as it opens and closes.
    PageSoundOnOpenChange(navController.currentBackStackEntryAsState().value?.destination?.route == PluviaScreen.App.route)
    Surface(modifier = Modifier.fillMaxSize(), color = PluviaTheme.screenBackground) {
        NavHost(navController = navController, startDestination = startRoute) {
            composable(PluviaScreen.Home.route) {
                Column(Modifier.fillMaxSize()) {
                    ThemedTopBar(
                        title = {
                            ThemeTitle(
                                text = PluviaTheme.headingText(stringResource(R.string.app_name)),
                                style = PluviaTheme.titleTextStyle(MaterialTheme.typography.headlineMedium)
                                    .let { it.copy(fontWeight = PluviaTheme.headingWeight(it.fontWeight)) },
                                color = PluviaTheme.headingColor(MaterialTheme.colorScheme.onBackground),
                            )
                        },
                        actions = { HomeMenu(onSupport = { navController.navigate(PluviaScreen.Support.route) }) },
                    )
                    LibraryScreen(
                        libraryItems = libraryItems,
                        dailyPick = dailyPick,
                        onNavigate = { appId ->
                            // Steam, GOG, Epic, Amazon and custom games have a page.
                            if (libraryItems.any { it.appId == appId && it.gameSource in PAGED_SOURCES }) {
                                navController.navigate(PluviaScreen.App.of(appId))
                            }
                        },
                        onSettings = { navController.navigate(PluviaScreen.Settings.route) },
                    )
                }
            }
            composable(PluviaScreen.App.route) { entry ->
                // The page keeps the game it opened with while that leaves the library (a deleted
                // custom game), until it goes back.
                val found = libraryItems.firstOrNull { it.appId == entry.arguments?.getString("appId") }
                val lastFound = remember { mutableStateOf<LibraryItem?>(null) }
                SideEffect { if (found != null) lastFound.value = found }
                val item = found ?: lastFound.value
                val context = LocalContext.current
                // The game's Optimize card that is still unanswered shows again as its page opens.
                LaunchedEffect(item?.appId) { item?.let { OptimizeController.surfaceCard(context, it.appId) } }
                val onPlay = { play(context, navController, item!!.appId) }
                when (item?.gameSource) {
                    GameSource.GOG -> remember { GOGAppScreen() }.Content(item, onBack = { navController.popBackStack() }, onPlay = onPlay)
                    GameSource.STEAM -> remember { SteamAppScreen() }.Content(item, onBack = { navController.popBackStack() }, onPlay = onPlay)
                    GameSource.EPIC -> remember { EpicAppScreen() }.Content(item, onBack = { navController.popBackStack() }, onPlay = onPlay)
                    GameSource.AMAZON -> remember { AmazonAppScreen() }.Content(item, onBack = { navController.popBackStack() }, onPlay = onPlay)
                    GameSource.CUSTOM_GAME -> remember { CustomGameAppScreen() }.Content(item, onBack = { navController.popBackStack() }, onPlay = onPlay)
                    else -> Unit
                }
            }
            composable(PluviaScreen.XServer.route, listOf(navArgument("boot") { type = NavType.BoolType; defaultValue = false })) { entry ->
                val appId = entry.arguments?.getString("appId").orEmpty()
                val boot = entry.arguments?.getBoolean("boot") == true
                val context = LocalContext.current
                val mainState by mainViewModel.state.collectAsState()
                // The boot overlay stays until one of the game's own windows shows.
                var mappedWindows by remember { mutableIntStateOf(0) }
                var backAction by remember { mutableStateOf<(() -> Unit)?>(null) }
                BackHandler(enabled = backAction != null) { backAction?.invoke() }
                XServerScreen(
                    appId = appId,
                    bootToContainer = boot,
                    onWindowMapped = { ctx, window ->
                        // The container's desktop is a system process, but it is what was started.
                        if (boot || !WineProcessSnapshotHelper.isSystemProcessName(window.className)) mappedWindows++
                        mainViewModel.onWindowMapped(ctx, window, appId)
                    },
                    onWindowUnmapped = { window ->
                        if (boot || !WineProcessSnapshotHelper.isSystemProcessName(window.className)) {
                            mappedWindows = (mappedWindows - 1).coerceAtLeast(0)
                        }
                    },
                    isOffline = false,
                    registerBackAction = { backAction = it },
                    onExit = { navController.popBackStack() },
                    onExitProcess = { onComplete -> mainViewModel.exitSteamApp(context, appId) { onComplete?.invoke() } },
                    onGameLaunchError = { error ->
                        mainViewModel.onGameLaunchError(error)
                        navController.popBackStack()
                    },
                )
                BootingSplash(visible = mainState.showBootingSplash && mappedWindows == 0, statusText = mainState.bootingSplashText)
            }
            composable(PluviaScreen.Settings.route) {
                SettingsScreen(onBack = { navController.popBackStack() })
            }
            composable(PluviaScreen.Support.route) {
                val context = LocalContext.current
                // A debug run plays the game where Play would; an earlier web player run's record is dropped first.
                SupportScreen(onBack = { navController.popBackStack() }, onStartDebugRun = {
                    Html5DebugRun.clearSidecar(context, it)
                    play(context, navController, it)
                })
            }
        }
        val gameRunning = OptimizeController.isGameRunning()
        UiSoundLifecycle(gameRunning = gameRunning)
        OptimizeCardHost(gameRunning = gameRunning, blocked = false)
        // "See plans", wherever it is asked for, opens the plans.
        if (Membership.plansRequested.value) SupportUpgradeDialog(reason = "", onDismiss = { Membership.plansRequested.value = false })
        DebugReportHost(navController)
        // "Open container" on a game's page starts its container's desktop.
        val bootRequest = containerBootRequest.value
        LaunchedEffect(bootRequest) {
            if (bootRequest == null) return@LaunchedEffect
            containerBootRequest.value = null
            navController.navigate(PluviaScreen.XServer.of(bootRequest, boot = true))
        }
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
            SnackbarHost(snackbarHostState)
        }
    }
}

/** Home's menu: the import activity (where the app's update is checked for) and the support screen. */
@Composable
private fun HomeMenu(onSupport: () -> Unit) {
    val context = LocalContext.current
    val open = remember { mutableStateOf(false) }
    OptionsMenuButton(open) {
        ThemedDropdownMenuItem(
            text = { Text(stringResource(R.string.home_menu_import)) },
            onClick = {
                open.value = false
                context.startActivity(Intent(context, ImportActivity::class.java))
            },
        )
        ThemedDropdownMenuItem(
            text = { Text(stringResource(R.string.support_title)) },
            onClick = {
                open.value = false
                onSupport()
            },
        )
    }
}

/** The stores whose games have a page. */
private val PAGED_SOURCES = setOf(GameSource.STEAM, GameSource.GOG, GameSource.EPIC, GameSource.AMAZON, GameSource.CUSTOM_GAME)
