package app.jalmetra

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.jalmetra.events.AndroidEvent
import app.jalmetra.mods.NexusAuthManager
import app.jalmetra.mods.NexusDownloadLinkInbox
import app.jalmetra.mods.NexusNxmSubmission
import app.jalmetra.service.SteamService
import app.jalmetra.service.amazon.AmazonService
import app.jalmetra.service.epic.EpicConstants
import app.jalmetra.service.epic.EpicService
import app.jalmetra.service.gog.GOGConstants
import app.jalmetra.service.gog.GOGService
import app.jalmetra.theme.ThemeManager
import app.jalmetra.ui.PluviaMain
import app.jalmetra.ui.model.GogRecommendationsViewModel
import app.jalmetra.ui.model.MainViewModel
import app.jalmetra.ui.model.LibraryViewModel
import app.jalmetra.ui.screen.PluviaScreen
import app.jalmetra.ui.screen.login.epicOAuthSignIn
import app.jalmetra.ui.screen.login.gogOAuthSignIn
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.ui.theme.PluviaTheme
import kotlinx.coroutines.launch

/**
 * The launcher activity: the app's theme (the installed themes' active spec) around the navigation
 * host, with the library its view model reads from the database and the day's GOG pick. [EXTRA_ROUTE] opens another destination than the home screen.
 */
class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resources.displayMetrics.let { PluviaApp.nativeDisplaySize = "${it.widthPixels}x${it.heightPixels}" }
        // The store services answer the library's lookups while the app runs.
        for (service in STORE_SERVICES) startService(Intent(this, service))
        // A recreated activity (the language or dark mode changed, say) has the intent it opened with: its code or link is spent.
        if (savedInstanceState == null) handleSignInRedirect(intent)
        val route = intent?.getStringExtra(EXTRA_ROUTE) ?: PluviaScreen.Home.route
        val library = ViewModelProvider(this)[LibraryViewModel::class.java]
        val recommendations = ViewModelProvider(this)[GogRecommendationsViewModel::class.java]
        val main = ViewModelProvider(this)[MainViewModel::class.java]
        setContent {
            val libraryItems by library.items.collectAsState()
            val dailyPick by recommendations.dailyPick.collectAsState()
            val themeSpec by ThemeManager.activeSpec.collectAsState()
            PluviaTheme(themeSpec = themeSpec) {
                PluviaMain(startRoute = route, libraryItems = libraryItems, dailyPick = dailyPick, mainViewModel = main)
            }
        }
    }

    /** Keys and joystick motion reach the app's listeners (UI sounds) first; one that answers true consumes them. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        PluviaApp.events.emit(AndroidEvent.KeyEvent(event)).contains(true) || super.dispatchKeyEvent(event)

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
        PluviaApp.events.emit(AndroidEvent.MotionEvent(event)).contains(true) || super.dispatchGenericMotionEvent(event)

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleSignInRedirect(intent)
    }

    /**
     * GOG's, Epic's and Nexus Mods' sign-in pages redirect here with a code: it finishes the sign-in
     * (then the GOG library is stored).
     */
    private fun handleSignInRedirect(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme == "nxm") return handleNexusLink(uri)
        val code = uri.getQueryParameter("code") ?: return
        val redirect = uri.toString()
        when {
            redirect.startsWith(GOGConstants.GOG_REDIRECT_URI.substringBefore('?')) -> lifecycleScope.launch {
                gogOAuthSignIn(this@MainActivity, code, lifecycleScope) { lifecycleScope.launch { GOGService.refreshLibrary() } }
            }
            redirect.startsWith(NexusAuthManager.REDIRECT_URI) -> lifecycleScope.launch { NexusAuthManager.completeAuthorization(this@MainActivity, code) }
            redirect.startsWith(EpicConstants.EPIC_REDIRECT_URI) -> lifecycleScope.launch {
                epicOAuthSignIn(this@MainActivity, code, lifecycleScope) { lifecycleScope.launch { EpicService.refreshLibrary(this@MainActivity) } }
            }
        }
    }

    /** A Nexus website download link goes to the open mods dialog; one that can't says why. */
    private fun handleNexusLink(uri: Uri) {
        val problem = when (NexusDownloadLinkInbox.submit(uri)) {
            is NexusNxmSubmission.Expected, is NexusNxmSubmission.BrowserFirst -> return
            NexusNxmSubmission.Expired -> R.string.nexus_link_expired
            NexusNxmSubmission.NoActiveTarget -> R.string.nexus_link_no_dialog
            else -> R.string.nexus_link_invalid
        }
        SnackbarManager.show(getString(problem))
    }

    companion object {
        const val EXTRA_ROUTE = "app.jalmetra.ROUTE"

        private val STORE_SERVICES = listOf(
            SteamService::class.java,
            GOGService::class.java,
            EpicService::class.java,
            AmazonService::class.java,
        )
    }
}
