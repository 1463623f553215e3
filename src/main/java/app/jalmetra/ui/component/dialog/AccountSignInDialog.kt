/*
 * Runs a device-code sign-in inside a Compose dialog. It asks AccountApi for a device code, shows
 * the verification URL as a QR code together with the user code, and polls until the backend
 * reports approval, expiry or a client error. The pending code and its deadline are kept in
 * saveable state through PendingSignInSaver. A separate remembered SignInState decides what
 * SignInHeader, SignInQrPanel and SignInBody render. The primary button either opens the URL
 * through openAccountUrl or bumps an attempt counter that restarts the polling effect, and the
 * layout is a side-by-side row in landscape and a single column in portrait.
 */
package app.jalmetra.ui.component.dialog

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.os.SystemClock
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import app.jalmetra.R
import app.jalmetra.api.AccountApi
import app.jalmetra.api.ApiResult
import app.jalmetra.ui.component.FocusOnOpen
import app.jalmetra.ui.component.focusRing
import app.jalmetra.ui.screen.login.QrCodeImage
import app.jalmetra.ui.theme.PluviaTheme
import app.jalmetra.ui.theme.ThemedDialogSurface
import app.jalmetra.ui.util.SnackbarManager
import kotlinx.coroutines.delay
import timber.log.Timber

/**
 * Holds a device-code response plus the absolute deadline and the current poll interval in
 * milliseconds. The deadline is a SystemClock.elapsedRealtime() value, so it keeps counting while
 * the device sleeps and can be compared directly against a later elapsedRealtime() reading after
 * recreation.
 */
private data class PendingSignIn(
    val start: AccountApi.DeviceStart,
    val deadline: Long,
    val intervalMs: Long,
)

/** Where a sign-in stands: asking for a code, showing it, or ended without a session. */
private sealed interface SignInState {
    /**
     * No code yet: the QR panel shows a spinner and there is no primary button.
     */
    data object Starting : SignInState
    /**
     * A code is in hand and polling is running; the primary button opens the verification URL.
     */
    data class Waiting(val start: AccountApi.DeviceStart) : SignInState
    /**
     * The deadline passed or the backend reported expiry; pending has already been cleared, so a
     * retry requests a fresh code.
     */
    data object Expired : SignInState
    /**
     * Starting the flow failed, or a poll returned a 4xx; pending is cleared here too.
     */
    data object Failed : SignInState
}

/**
 * Flattens a PendingSignIn into seven values at fixed positions, and restore reads them back by
 * index. The two lambdas must list the fields in the same order, and a new field needs an entry in
 * both. Only String, Int and Long values are stored.
 */
private val PendingSignInSaver: Saver<PendingSignIn?, ArrayList<Any>> = Saver(
    save = { p ->
        if (p == null) {
            // When save returns null nothing is stored, so after recreation the rememberSaveable
            // initializer runs again and yields null.
            null
        } else {
            arrayListOf(
                p.start.deviceCode,
                p.start.userCode,
                p.start.verificationUrl,
                p.start.expiresIn,
                p.start.interval,
                p.deadline,
                p.intervalMs,
            )
        }
    },
    restore = { list ->
        PendingSignIn(
            start = AccountApi.DeviceStart(
                deviceCode = list[0] as String,
                userCode = list[1] as String,
                verificationUrl = list[2] as String,
                expiresIn = list[3] as Int,
                interval = list[4] as Int,
            ),
            deadline = list[5] as Long,
            intervalMs = list[6] as Long,
        )
    },
)

/**
 * Opens the URL in a Custom Tab with the page title shown. It returns false only when no activity
 * can handle the intent; any other exception from launchUrl propagates to the caller.
 */
fun openAccountUrl(context: Context, url: String): Boolean {
    return try {
        CustomTabsIntent.Builder()
            .setShowTitle(true)
            .build()
            .launchUrl(context, Uri.parse(url))
        // True only means the launch did not throw; it says nothing about whether the page loaded.
        true
    } catch (e: ActivityNotFoundException) {
        Timber.w("No browser available to open an account page")
        false
    }
}

/**
 * JalmeTra account sign-in, driven by the backend's device-code flow.
 *
 * Shows a QR code for the verification URL and offers to open that URL in a
 * Custom Tab on this device.
 *
 * The pending device code survives configuration changes and process death
 * ([PendingSignInSaver]), and the resumed poll carries on against the original
 * deadline with the interval last requested by the backend.
 */
@Composable
fun AccountSignInDialog(
    visible: Boolean,
    onSignedIn: () -> Unit,
    onDismiss: () -> Unit,
    /**
     * Optional line explaining why this sign-in was asked for. Shown below the
     * title; null shows nothing.
     */
    reason: String? = null,
    /** Optional header content shown above the sign-in content. */
    hero: (@Composable () -> Unit)? = null,
    /** Optional benefits list shown in the header. */
    benefits: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // Returning before any remember means that hiding the dialog removes all of its state from
    // composition and cancels the polling effect. The next time the dialog is shown it starts over
    // and requests a new code.
    if (!visible) return
    val context = LocalContext.current

    // Lets the long-running effect call the caller's latest callback without restarting when a new
    // lambda is passed in.
    val currentOnSignedIn by rememberUpdatedState(onSignedIn)

    // Bumped to restart the sign-in flow after expiry or failure.
    val attemptKey = remember { mutableIntStateOf(0) }
    val pending = rememberSaveable(stateSaver = PendingSignInSaver) { mutableStateOf<PendingSignIn?>(null) }
    val state = remember {
        // Derived from the restored pending value, so a recreated dialog shows the QR code at once
        // instead of a spinner. The effect still checks the deadline and can replace this value.
        mutableStateOf<SignInState>(pending.value?.let { SignInState.Waiting(it.start) } ?: SignInState.Starting)
    }
    // Set when no browser could open the verification URL.
    val browserMissing = remember { mutableStateOf(false) }

    // Keyed on the attempt counter, so the effect runs on first composition and again after each
    // retry. Retries are only offered in Expired or Failed, where the previous run has already
    // returned.
    LaunchedEffect(attemptKey.intValue) {
        // Each attempt starts without the no-browser warning from an earlier one.
        browserMissing.value = false

        // Reuse the surviving session across recreation until its own deadline;
        // otherwise mint a new one.
        val current = pending.value?.takeIf { SystemClock.elapsedRealtime() < it.deadline } ?: run {
            // Clears the expired code first, so a failed start leaves nothing stale to be
            // restored.
            pending.value = null
            state.value = SignInState.Starting
            // Suspends on the network call; if the dialog leaves composition, the coroutine is
            // cancelled here.
            val started = AccountApi.startDeviceSignIn()
            if (started !is ApiResult.Success) {
                state.value = SignInState.Failed
                return@LaunchedEffect
            }
            val start = started.data
            // Example: expiresIn 600 and interval 5 give deadline = now + 600000 and intervalMs
            // 5000. A zero or negative value is raised to one second first.
            PendingSignIn(
                start = start,
                deadline = SystemClock.elapsedRealtime() + start.expiresIn.coerceAtLeast(1) * 1000L,
                intervalMs = (start.interval.coerceAtLeast(1)) * 1000L,
            ).also { pending.value = it }
        }
        // Set only after pending is stored, so the code on screen always matches the code that
        // survives recreation.
        state.value = SignInState.Waiting(current.start)

        // Poll on the backend's interval against the original deadline, honoring
        // any slow-down it asks for, until approval, a client error, or expiry.
        var intervalMs = current.intervalMs
        // Checks the deadline again before the first wait and stops with Expired if it has already
        // passed.
        if (SystemClock.elapsedRealtime() >= current.deadline) {
            pending.value = null
            state.value = SignInState.Expired
            return@LaunchedEffect
        }
        // The first poll comes one full interval after the code is shown, not immediately.
        delay(intervalMs)
        while (true) {
            // Each branch either ends the effect or falls through to the deadline check and the
            // next delay.
            when (val result = AccountApi.pollDeviceSignIn(current.start.deviceCode)) {
                is AccountApi.PollResult.SignedIn -> {
                    pending.value = null
                    // The success message is shown before the callback runs; pending is cleared so
                    // a recreation does not resume a finished code.
                    SnackbarManager.show(context.getString(R.string.jalmetra_sign_in_success))
                    currentOnSignedIn()
                    return@LaunchedEffect
                }

                is AccountApi.PollResult.SlowDown -> {
                    // Honor the backend's hint when present (clamped to 1-60
                    // seconds); otherwise back off by two seconds.
                    intervalMs = result.retryAfterSeconds?.let {
                        // Example: intervalMs 5000 with a hint of 120 is clamped to 60, giving
                        // 60000; a hint of 3 gives max(5000, 3000) = 5000, so a hint never
                        // shortens the interval. With no hint, 5000 becomes 7000.
                        maxOf(intervalMs, it.coerceIn(1, 60) * 1000L)
                    } ?: (intervalMs + 2_000L)
                    // Stores the slower interval so a recreated dialog resumes at it. The copy
                    // keeps the original deadline.
                    pending.value = current.copy(intervalMs = intervalMs)
                }

                is AccountApi.PollResult.Failure -> {
                    // A 4xx response will never turn into approval, so stop
                    // polling; other failures are retried.
                    if (result.code != null && result.code in 400..499) {
                        // Dropping pending makes Try again request a new code. A failure with a
                        // null code or a non-4xx code falls through and is polled again until the
                        // deadline.
                        pending.value = null
                        state.value = SignInState.Failed
                        return@LaunchedEffect
                    }
                }

                AccountApi.PollResult.Expired -> {
                    pending.value = null
                    state.value = SignInState.Expired
                    return@LaunchedEffect
                }

                // Not approved yet: go on to the deadline check and wait.
                AccountApi.PollResult.Pending -> Unit
            }
            // Checked after every poll. Because the delay follows the check, the last poll can
            // land up to one interval past the deadline.
            if (SystemClock.elapsedRealtime() >= current.deadline) {
                pending.value = null
                state.value = SignInState.Expired
                return@LaunchedEffect
            }
            delay(intervalMs)
        }
    }

    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Initial focus goes to the primary button when there is one, otherwise to
    // Cancel.
    val primaryFocus = remember { FocusRequester() }
    val cancelFocus = remember { FocusRequester() }
    // While Starting there is nothing to open or retry, so the primary button is hidden.
    val hasPrimary = state.value !is SignInState.Starting
    // Remembered per context. It reads the State objects when clicked rather than capturing their
    // values, so it stays correct as the state changes without being rebuilt.
    val onPrimary: () -> Unit = remember(context) {
        {
            when (val s = state.value) {
                is SignInState.Waiting -> {
                    // Sets the warning when no browser handled the URL and clears it after a
                    // successful launch.
                    browserMissing.value = !openAccountUrl(context, s.start.verificationUrl)
                }

                // Bumps the counter to relaunch the effect. Pending is null in both states, so the
                // new run mints a fresh code.
                SignInState.Expired, SignInState.Failed -> attemptKey.intValue++

                SignInState.Starting -> Unit
            }
        }
    }

    // A back press or an outside tap only calls onDismiss; the dialog stays up until the caller
    // sets visible to false.
    Dialog(
        onDismissRequest = onDismiss,
        // Platform default width in portrait; in landscape the surface sizes itself.
        properties = DialogProperties(
            usePlatformDefaultWidth = !isLandscape,
        ),
    ) {
        // Keyed on the state class so focus moves as the buttons change.
        FocusOnOpen(if (hasPrimary) primaryFocus else cancelFocus, key = state.value::class)
        // In landscape the surface is capped at 640dp wide and padded, because the platform
        // default width is turned off.
        val modifier = if (isLandscape) {
            Modifier.widthIn(max = 640.dp).padding(16.dp)
        } else {
            Modifier.fillMaxWidth()
        }
        ThemedDialogSurface(
            modifier = modifier.wrapContentHeight(),
            shape = PluviaTheme.shape(20.dp),
            color = PluviaTheme.colors.surfaceElevated,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ) {
            // Shared by both layouts, so the QR code has the same size in each orientation.
            val qrSize = 180.dp
            if (isLandscape) {
                Row(
                    modifier = Modifier.padding(24.dp),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight gives the text column whatever width remains beside the
                    // fixed-size QR panel.
                    Column(modifier = Modifier.weight(1f)) {
                        SignInHeader(hero = hero, benefits = benefits)
                        SignInBody(
                            state = state.value,
                            reason = reason,
                            browserMissing = browserMissing.value,
                            hasPrimary = hasPrimary,
                            primaryFocus = primaryFocus,
                            cancelFocus = cancelFocus,
                            onPrimary = onPrimary,
                            onDismiss = onDismiss,
                        )
                    }
                    SignInQrPanel(state = state.value, size = qrSize)
                }
            } else {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // In portrait the order is header, then QR code, then status and buttons.
                    SignInHeader(hero = hero, benefits = benefits)
                    SignInQrPanel(state = state.value, size = qrSize)
                    SignInBody(
                        state = state.value,
                        reason = reason,
                        browserMissing = browserMissing.value,
                        hasPrimary = hasPrimary,
                        primaryFocus = primaryFocus,
                        cancelFocus = cancelFocus,
                        onPrimary = onPrimary,
                        onDismiss = onDismiss,
                    )
                }
            }
        }
    }
}

@Composable
private fun SignInQrPanel(state: SignInState, size: Dp) {
    // Expired and Failed render nothing, so the panel collapses and only the status text and retry
    // remain.
    when (state) {
        is SignInState.Waiting -> {
            Box(
                modifier = Modifier
                    .background(Color.White, PluviaTheme.shape(12.dp))
                    .padding(12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Dark modules on the white card, whatever the app theme.
                val scheme = MaterialTheme.colorScheme.copy(
                    background = Color.White,
                    onBackground = Color.Black,
                )
                MaterialTheme(colorScheme = scheme) {
                    QrCodeImage(content = state.start.verificationUrl, size = size)
                }
            }
        }

        SignInState.Starting -> {
            // 180dp plus 24dp gives 204dp, matching the QR code plus 12dp of padding on each side,
            // so the layout does not jump when the code arrives.
            Box(
                modifier = Modifier.size((size + 24.dp)),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = PluviaTheme.progressColor)
            }
        }

        SignInState.Expired, SignInState.Failed -> Unit
    }
}

/**
 * Optional hero and benefits shown above the sign-in content; renders nothing
 * when both are absent.
 */
@Composable
private fun SignInHeader(
    hero: (@Composable () -> Unit)?,
    benefits: (@Composable ColumnScope.() -> Unit)?,
) {
    // With neither slot supplied there is no column and no bottom padding.
    if (hero == null && benefits == null) return
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        hero?.invoke()
        // Invoked with this column as receiver, so the benefits content can use ColumnScope
        // modifiers.
        benefits?.invoke(this)
    }
}

/**
 * Status copy and actions: title, optional reason, status line, the user code
 * while waiting, the no-browser warning, the primary action and Cancel.
 */
@Composable
private fun SignInBody(
    state: SignInState,
    reason: String?,
    browserMissing: Boolean,
    hasPrimary: Boolean,
    primaryFocus: FocusRequester,
    cancelFocus: FocusRequester,
    onPrimary: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = stringResource(R.string.jalmetra_sign_in_title),
            modifier = Modifier.padding(bottom = 12.dp),
            style = MaterialTheme.typography.headlineSmall,
        )
        reason?.let {
            Text(
                text = it,
                modifier = Modifier.padding(bottom = 8.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        // An exhaustive when over the sealed states, so adding a state forces a status string to
        // be chosen here.
        val status = when (state) {
            SignInState.Starting -> stringResource(R.string.jalmetra_sign_in_starting)
            is SignInState.Waiting -> stringResource(R.string.jalmetra_sign_in_scan)
            SignInState.Expired -> stringResource(R.string.jalmetra_sign_in_expired)
            SignInState.Failed -> stringResource(R.string.jalmetra_sign_in_failed)
        }
        Text(
            text = status,
            style = MaterialTheme.typography.bodyMedium,
        )
        if (state is SignInState.Waiting) {
            // A blank user code is hidden, but the QR code and the waiting hint are still shown.
            if (state.start.userCode.isNotBlank()) {
                Text(
                    text = stringResource(R.string.jalmetra_sign_in_code, state.start.userCode),
                    modifier = Modifier.padding(top = 12.dp),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Text(
                text = stringResource(R.string.jalmetra_sign_in_waiting),
                modifier = Modifier.padding(top = 8.dp),
                color = PluviaTheme.colors.textMuted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (browserMissing) {
            Text(
                text = stringResource(R.string.jalmetra_sign_in_no_browser),
                modifier = Modifier.padding(top = 8.dp),
                color = PluviaTheme.colors.accentDanger,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.height(20.dp))
        // When there is no primary button, initial focus goes to Cancel through cancelFocus.
        if (hasPrimary) {
            val primarySource = remember { MutableInteractionSource() }
            val primaryShape = PluviaTheme.shape(12.dp)
            // The same primaryFocus requester is used by FocusOnOpen, so this button takes focus
            // whenever it appears.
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
                    // Waiting opens the verification page here; the other states retry.
                    text = stringResource(
                        if (state is SignInState.Waiting) {
                            R.string.jalmetra_sign_in_this_device
                        } else {
                            R.string.jalmetra_sign_in_try_again
                        },
                    ),
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.height(8.dp))
        }
        val cancelSource = remember { MutableInteractionSource() }
        val cancelShape = PluviaTheme.shape(12.dp)
        // Cancel calls the same onDismiss as a back press, so closing the dialog is left to the
        // caller.
        TextButton(
            onClick = onDismiss,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(cancelFocus)
                .focusRing(cancelSource, cancelShape, 2.dp),
            shape = cancelShape,
            interactionSource = cancelSource,
        ) {
            Text(
                text = stringResource(R.string.jalmetra_cancel),
                textDecoration = TextDecoration.Underline,
            )
        }
    }
}
