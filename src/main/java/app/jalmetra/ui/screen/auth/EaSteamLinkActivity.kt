/*
 * Shows an authentication WebView dialog opened at the EA account connections page and reports the
 * result to EaSteamLinkGate. A shared `finished` flag links the dialog's close callback and
 * onDestroy, so whichever runs first delivers true and the other does nothing.
 */
package app.jalmetra.ui.screen.auth

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import app.jalmetra.service.ea.EaSteamLinkGate
import app.jalmetra.theme.ThemeManager
import app.jalmetra.ui.component.dialog.AuthWebViewDialog
import app.jalmetra.ui.theme.PluviaTheme
import timber.log.Timber

/**
 * In-app WebView for the EA Account connections page where the user links
 * their Steam account.
 *
 * Closing delivers `true` to [EaSteamLinkGate].
 */
class EaSteamLinkActivity : ComponentActivity() {

    /**
     * Set by whichever path delivers first, so delivery happens at most once per instance.
     */
    private var finished = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Collecting the active theme spec as state makes the dialog recompose when the theme
            // changes.
            val themeSpec = ThemeManager.activeSpec.collectAsState().value
            PluviaTheme(themeSpec = themeSpec) {
                AuthWebViewDialog(
                    enabled = true,
                    initialUrl = EA_PROFILE_URL,
                    onClose = remember(this@EaSteamLinkActivity) {
                        {
                            // The close callback can fire more than once, so the flag stops a
                            // second delivery.
                            if (!finished) {
                                finished = true
                                EaSteamLinkGate.deliver(true)
                                // finish() later triggers onDestroy, which finds the flag already
                                // set and skips delivery.
                                finish()
                            }
                        }
                    },
                    onUrlEvent = remember {
                        { url: String ->
                            // Log the URL without its query string.
                            Timber.i(
                                "EA Steam link: %s",
                                url.substringBefore('?'),
                            )
                        }
                    },
                )
            }
        }
    }

    // Deliver true when the activity finishes without an explicit close.
    override fun onDestroy() {
        super.onDestroy()
        // isFinishing is false when the activity is destroyed for recreation, such as a
        // configuration change, so no result is delivered then.
        if (isFinishing && !finished) {
            finished = true
            EaSteamLinkGate.deliver(true)
        }
    }

    companion object {
        private const val EA_PROFILE_URL =
            "https://myaccount.ea.com/cp-ui/connections/index"
    }
}
