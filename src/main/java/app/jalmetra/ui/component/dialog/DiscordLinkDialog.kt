/*
 * Links a Discord account to this device, either by scanning a QR code or by opening the link on
 * the device itself. DiscordLinkDialog runs a small state machine over DiscordLinkState: an effect
 * keyed on attempt asks SupportApi for a link code, then polls until the link completes, expires
 * or fails, and on success stores the token and name in PrefManager. A second effect watches the
 * token-present flag, so a token that appears by any route also moves the dialog to Connected.
 * DiscordLinkQrPanel and DiscordLinkBody only render the current state and send button presses
 * back through primaryAction and onDismiss.
 */
package app.jalmetra.ui.component.dialog

import android.content.res.Configuration
import android.os.Build
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.PrefManager
import app.jalmetra.R
import app.jalmetra.api.ApiResult
import app.jalmetra.api.SupportApi
import app.jalmetra.ui.component.FocusOnOpen
import app.jalmetra.ui.component.focusRing
import app.jalmetra.ui.screen.login.QrCodeImage
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.ThemedDialogSurface
import app.jalmetra.ui.trackAiDebug
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Starting covers the code request; Waiting carries the issued code; Connected holds an optional
 * display name; Expired and Failed both lead to a retry through the primary button.
 */
private sealed interface DiscordLinkState {
    data object Starting : DiscordLinkState
    data class Waiting(val link: SupportApi.DiscordLinkCode) : DiscordLinkState
    data class Connected(val name: String?) : DiscordLinkState
    data object Expired : DiscordLinkState
    data object Failed : DiscordLinkState
}

/**
 * Avoids repeating the maker when the model already starts with it, ignoring case: maker "Maker"
 * with model "Maker Tab" gives "Maker Tab", model "Tab" gives "Maker Tab", and an empty maker
 * gives the model alone.
 */
private fun deviceLabel(): String {
    val manufacturer = Build.MANUFACTURER.orEmpty().trim()
    val model = Build.MODEL.orEmpty().trim()
    return if (manufacturer.isEmpty() || model.startsWith(manufacturer, ignoreCase = true)) {
        model
    } else {
        "$manufacturer $model"
    }
}

@Composable
fun DiscordLinkDialog(
    visible: Boolean,
    signedIn: Boolean,
    onOpenHere: suspend (String) -> Boolean,
    onDismiss: () -> Unit,
) {
    // Returning before any remember call means hiding the dialog drops all of its remembered
    // state, so each opening starts again from Starting with attempt 0.
    if (!visible) return

    val scope = rememberCoroutineScope()
    val tokenPresent by PrefManager.discordRelayTokenPresent
    // Bumping this counter is the only way to restart the link effect; Compose cancels the running
    // poll loop before the new one starts.
    var attempt by remember { mutableIntStateOf(0) }
    var state by remember { mutableStateOf<DiscordLinkState>(DiscordLinkState.Starting) }
    var noBrowser by remember { mutableStateOf(false) }
    var opening by remember { mutableStateOf(false) }

    // Runs whenever the token-present flag changes. The name is read off the main thread, and a
    // blank name becomes null so the body shows the generic linked text.
    LaunchedEffect(tokenPresent) {
        if (tokenPresent && state !is DiscordLinkState.Connected) {
            val name = withContext(Dispatchers.IO) { PrefManager.discordLinkedName }
            state = DiscordLinkState.Connected(name.takeIf { it.isNotBlank() })
        }
    }

    // Runs on first display and on every retry, and is cancelled when the dialog leaves
    // composition, so polling never outlives the dialog.
    LaunchedEffect(attempt) {
        // A retry that arrives after linking has finished does nothing, which keeps the Connected
        // screen.
        if (state is DiscordLinkState.Connected) return@LaunchedEffect
        // Clears the no-browser warning from the previous attempt.
        noBrowser = false
        state = DiscordLinkState.Starting
        val started = SupportApi.createDiscordLinkCode(deviceLabel(), signedIn)
        // Any non-success result from creating the code, of any kind, ends this attempt as Failed
        // with no retry inside the loop.
        if (started !is ApiResult.Success) {
            state = DiscordLinkState.Failed
            return@LaunchedEffect
        }

        val link = started.data
        state = DiscordLinkState.Waiting(link)
        // Uses elapsedRealtime, which is monotonic, so changes to the wall clock cannot move the
        // deadline. expiresIn is in seconds and is floored at 1, so 300 gives now + 300000 ms and
        // 0 gives now + 1000 ms.
        val deadline = SystemClock.elapsedRealtime() + link.expiresIn.coerceAtLeast(1) * 1_000L
        // The server's poll interval is clamped to 1..60 seconds: 0 becomes 1000 ms and 120
        // becomes 60000 ms.
        val interval = link.pollIntervalS.coerceIn(1, 60) * 1_000L
        if (SystemClock.elapsedRealtime() >= deadline) {
            state = DiscordLinkState.Expired
            return@LaunchedEffect
        }
        // The first poll waits one interval, which gives the user time to scan before the server
        // is asked.
        delay(interval)
        // The token effect may have switched to Connected during the delay; stopping here avoids
        // overwriting that state.
        if (state is DiscordLinkState.Connected) return@LaunchedEffect

        while (true) {
            // Only the statuses "done" and "expired" end the loop; any other status falls through
            // to the deadline check and polls again.
            when (val polled = SupportApi.pollDiscordLinkCode(link.code, link.nonce, signedIn = signedIn)) {
                is ApiResult.Success -> when (polled.data.status) {
                    "done" -> {
                        val token = polled.data.token
                        // A "done" reply without a token cannot be used, so it is reported as
                        // Failed rather than Connected.
                        if (token.isNullOrEmpty()) {
                            state = DiscordLinkState.Failed
                            return@LaunchedEffect
                        }
                        val name = polled.data.name
                        // Both prefs are written before the state changes to Connected. A missing
                        // name is stored as an empty string, which the token effect later treats
                        // as no name.
                        withContext(Dispatchers.IO) {
                            PrefManager.discordRelayToken = token
                            PrefManager.discordLinkedName = polled.data.name.orEmpty()
                        }
                        trackAiDebug("ai_debug_discord_linked", mapOf("via" to "qr"))
                        state = DiscordLinkState.Connected(name)
                        return@LaunchedEffect
                    }

                    "expired" -> {
                        state = DiscordLinkState.Expired
                        return@LaunchedEffect
                    }

                    else -> Unit
                }

                is ApiResult.HttpError -> if (polled.code !in 400..499 || polled.code == 429) {
                    // Transient server errors and rate limits keep polling until the code expires.
                } else {
                    // Client errors other than 429, for example 404 or 410, are final for this
                    // code, so polling stops; 429, 5xx and other non-4xx codes keep looping.
                    state = DiscordLinkState.Failed
                    return@LaunchedEffect
                }

                is ApiResult.NetworkError -> Unit
            }

            // Network errors and pending statuses reach this point too, so the code expires on the
            // device even when the server cannot be reached.
            if (SystemClock.elapsedRealtime() >= deadline) {
                state = DiscordLinkState.Expired
                return@LaunchedEffect
            }
            delay(interval)
            if (state is DiscordLinkState.Connected) return@LaunchedEffect
        }
    }

    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    val primaryFocus = remember { FocusRequester() }
    val cancelFocus = remember { FocusRequester() }
    // No primary button is shown while Starting, so focus falls back to Cancel.
    val primaryVisible = state !is DiscordLinkState.Starting
    // The lambda is created once per scope and callback set, but it reads state, opening and
    // attempt through their delegates, so each press acts on the current values.
    val primaryAction: () -> Unit = remember(scope, onOpenHere, onDismiss) {
        {
            when (state) {
                is DiscordLinkState.Waiting -> if (!opening) {
                    opening = true
                    val url = (state as DiscordLinkState.Waiting).link.url
                    scope.launch {
                        val opened = onOpenHere(url)
                        // A false result from onOpenHere means nothing could open the URL; the
                        // body then shows the no-browser warning below the instructions.
                        noBrowser = !opened
                        opening = false
                    }
                }

                // Retrying only bumps attempt; the attempt effect then resets the state to
                // Starting and asks for a fresh code.
                DiscordLinkState.Expired,
                DiscordLinkState.Failed,
                -> attempt += 1

                is DiscordLinkState.Connected -> onDismiss()
                DiscordLinkState.Starting -> Unit
            }
        }
    }

    // In landscape the platform default width is turned off, so the 680 dp cap and 16 dp padding
    // below decide the width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = !isLandscape,
        ),
    ) {
        // Focus targets the primary button when it exists, otherwise Cancel. The key is the
        // state's class, so a change between kinds of state counts, but new data within the same
        // kind does not.
        FocusOnOpen(
            requester = if (primaryVisible) primaryFocus else cancelFocus,
            key = state::class,
        )
        val widthModifier = if (isLandscape) {
            Modifier.widthIn(max = 680.dp).padding(16.dp)
        } else {
            Modifier.fillMaxWidth()
        }
        ThemedDialogSurface(
            modifier = widthModifier.wrapContentHeight(),
            shape = PluviaTheme.shape(20.dp),
            PluviaTheme.colors.surfaceElevated,
            MaterialTheme.colorScheme.onSurface,
        ) {
            // Landscape places the QR code beside the text; portrait stacks them, with the same
            // panel size in both.
            if (isLandscape) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    DiscordLinkQrPanel(state = state, size = 180.dp)
                    DiscordLinkBody(
                        state = state,
                        noBrowser = noBrowser,
                        hasPrimary = primaryVisible,
                        primaryFocus = primaryFocus,
                        cancelFocus = cancelFocus,
                        onPrimary = primaryAction,
                        onDismiss = onDismiss,
                    )
                }
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    DiscordLinkQrPanel(state = state, size = 180.dp)
                    DiscordLinkBody(
                        state = state,
                        noBrowser = noBrowser,
                        hasPrimary = primaryVisible,
                        primaryFocus = primaryFocus,
                        cancelFocus = cancelFocus,
                        onPrimary = primaryAction,
                        onDismiss = onDismiss,
                    )
                }
            }
        }
    }
}

/**
 * Draws a spinner while Starting and the QR code while Waiting; Connected, Expired and Failed draw
 * nothing here, so the body takes the space.
 */
@Composable
private fun DiscordLinkQrPanel(
    state: DiscordLinkState,
    size: Dp,
) {
    when (state) {
        // size + 24 dp equals the QR size plus 12 dp padding on each side, so the spinner box
        // matches the QR box that replaces it.
        DiscordLinkState.Starting -> Box(
            modifier = Modifier.size(size + 24.dp),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(color = PluviaTheme.progressColor)
        }

        is DiscordLinkState.Waiting -> Box(
            modifier = Modifier
                .background(Color.White, PluviaTheme.shape(12.dp))
                .padding(12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Forces a black-on-white color scheme for QrCodeImage, whatever the app theme is, so
            // the code keeps strong contrast on its white backing.
            MaterialTheme(
                colorScheme = MaterialTheme.colorScheme.copy(background = Color.White, onBackground = Color.Black),
            ) {
                QrCodeImage(content = state.link.qrUrl, size = size)
            }
        }

        else -> Unit
    }
}

/**
 * Stateless view of the dialog: it shows a title, a status line for the current state, the link
 * details while Waiting, and the buttons. Clicks go back through onPrimary and onDismiss.
 */
@Composable
private fun DiscordLinkBody(
    state: DiscordLinkState,
    noBrowser: Boolean,
    hasPrimary: Boolean,
    primaryFocus: FocusRequester,
    cancelFocus: FocusRequester,
    onPrimary: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = stringResource(R.string.debug_report_connect_discord),
            modifier = Modifier.padding(bottom = 12.dp),
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = when (state) {
                DiscordLinkState.Starting -> stringResource(R.string.jalmetra_account_discord_link_starting)
                is DiscordLinkState.Waiting -> stringResource(R.string.jalmetra_account_discord_link_scan)
                is DiscordLinkState.Connected -> state.name?.let {
                    stringResource(R.string.jalmetra_account_discord_link_connected_as, it)
                } ?: stringResource(R.string.debug_report_discord_linked)
                DiscordLinkState.Expired -> stringResource(R.string.jalmetra_account_discord_link_expired)
                DiscordLinkState.Failed -> stringResource(R.string.jalmetra_account_discord_link_failed)
            },
            style = if (state is DiscordLinkState.Connected) {
                MaterialTheme.typography.titleMedium
            } else {
                MaterialTheme.typography.bodyMedium
            },
        )

        if (state is DiscordLinkState.Waiting) {
            // The URL is shown without its scheme for typing on another device; removing https
            // first means an http URL still loses its prefix.
            Text(
                text = state.link.url.removePrefix("https://").removePrefix("http://"),
                modifier = Modifier.padding(top = 12.dp),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = stringResource(R.string.jalmetra_account_discord_link_waiting),
                modifier = Modifier.padding(top = 8.dp),
                color = PluviaTheme.colors.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        if (noBrowser) {
            Text(
                text = stringResource(R.string.jalmetra_account_discord_link_no_browser),
                modifier = Modifier.padding(top = 8.dp),
                color = PluviaTheme.colors.accentDanger,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(20.dp))

        // The label follows the primary action: open on this device while Waiting, Close once
        // Connected, and try again for Expired or Failed.
        if (hasPrimary) {
            val primarySource = remember { MutableInteractionSource() }
            val primaryShape = PluviaTheme.shape(12.dp)
            Button(
                onClick = onPrimary,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(primaryFocus)
                    .focusRing(primarySource, primaryShape, 2.dp),
                shape = primaryShape,
                interactionSource = primarySource,
            ) {
                Text(
                    text = stringResource(
                        when (state) {
                            is DiscordLinkState.Waiting -> R.string.jalmetra_account_discord_link_this_device
                            is DiscordLinkState.Connected -> R.string.close
                            else -> R.string.jalmetra_sign_in_try_again
                        },
                    ),
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
            // The gap below the primary button only appears when that button does, so Cancel sits
            // directly under the status text while Starting.
            Spacer(Modifier.height(8.dp))
        }

        // Once connected, Cancel is hidden and Close becomes the only action.
        if (state !is DiscordLinkState.Connected) {
            val cancelSource = remember { MutableInteractionSource() }
            val cancelShape = PluviaTheme.shape(12.dp)
            TextButton(
                onClick = onDismiss,
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(cancelFocus)
                    .focusRing(cancelSource, cancelShape, 2.dp),
                shape = cancelShape,
                interactionSource = cancelSource,
            ) {
                Text(text = stringResource(R.string.cancel))
            }
        }
    }
}
