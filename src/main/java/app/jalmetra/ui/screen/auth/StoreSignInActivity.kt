package app.jalmetra.ui.screen.auth

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.lifecycleScope
import app.jalmetra.R
import app.jalmetra.service.ea.EaAuthManager
import app.jalmetra.service.ubisoft.UbisoftAuthManager
import app.jalmetra.service.ubisoft.UbisoftHelperConfig
import app.jalmetra.service.ubisoft.UbisoftWebLogin
import app.jalmetra.theme.ThemeManager
import app.jalmetra.ui.component.dialog.AuthWebViewDialog
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.util.SnackbarManager
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * A store's sign-in page ([EA] or [UBISOFT]), opened by a game's launch that finds no stored account
 * ([open]). EA's page redirects with a code, which [EaAuthManager.signIn] exchanges; Ubisoft's page
 * reaches its signed-in address with the login in its local storage, which [UbisoftAuthManager.signIn]
 * turns into a session. Closing hands back whether an account was stored.
 */
class StoreSignInActivity : ComponentActivity() {
    private var finished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ea = intent.getStringExtra(EXTRA_STORE) == EA
        val signedInUrl = if (ea) EaAuthManager.REDIRECT_URI else UbisoftHelperConfig.value(this, UbisoftHelperConfig.WEB_NEXT_URL)
        val url = if (ea) EaAuthManager.signInUrl() else UbisoftHelperConfig.loginUrl(this, Locale.getDefault().toLanguageTag())
        setContent {
            val themeSpec = ThemeManager.activeSpec.collectAsState().value
            PluviaTheme(themeSpec = themeSpec) {
                AuthWebViewDialog(
                    enabled = true,
                    initialUrl = url,
                    title = getString(if (ea) R.string.ea_login_required_title else R.string.ubisoft_login_required_title),
                    onClose = { done(false) },
                    onUrlEvent = { page ->
                        if (ea && page.startsWith(signedInUrl)) signIn {
                            EaAuthManager.signIn(this, Uri.parse(page).getQueryParameter("code").orEmpty())
                                .also { if (it) SnackbarManager.show(getString(R.string.ea_login_success)) }
                        }
                    },
                    onPageLoaded = { view, page ->
                        if (!ea && page.startsWith(signedInUrl)) view.evaluateJavascript(READ_STORAGE) { storage ->
                            signIn { UbisoftWebLogin.fromStorage(storage)?.let { UbisoftAuthManager.signIn(this, it).isSuccess } == true }
                        }
                    },
                )
            }
        }
    }

    private fun signIn(step: suspend () -> Boolean) {
        lifecycleScope.launch { done(step()) }
    }

    private fun done(signedIn: Boolean) {
        if (finished) return
        finished = true
        gate.deliver(signedIn)
        finish()
    }

    // Finishing without a close (back from another task, say) hands back that no account was stored.
    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) done(false)
    }

    companion object {
        const val EA = "ea"
        const val UBISOFT = "ubisoft"
        private const val EXTRA_STORE = "store"

        /** Each value that the page's local storage holds, parsed where it is JSON (the page's groups). */
        private const val READ_STORAGE =
            "Object.keys(localStorage).map(function (k) { try { return JSON.parse(localStorage.getItem(k)) } catch (e) { return null } })"

        private val gate = PageGate()

        /** Opens [store]'s sign-in page and waits until it closes; true once an account was stored. */
        suspend fun open(context: Context, store: String): Boolean =
            gate.open(context, Intent(context, StoreSignInActivity::class.java).putExtra(EXTRA_STORE, store))
    }
}
