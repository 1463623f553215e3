/*
 * Renders the sign-in dialog content as a composable function object whose layout is fixed by the
 * `landscape` flag given at construction. The header, QR panel and body get the same inputs in
 * both layouts; only their order, the QR panel size and the spacing differ. `state` and
 * `noBrowser` are read during composition, so writing new values to them recomposes the content.
 * The focus requesters and the primary and dismiss callbacks are only passed through to
 * SignInBody.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

internal class AccountSignInContent(
    private val landscape: Boolean,
    private val state: MutableState<SignInState>,
    private val hero: @Composable (() -> Unit)?,
    private val benefits: @Composable (ColumnScope.() -> Unit)?,
    private val reason: String?,
    private val hasPrimary: Boolean,
    private val primaryFocus: FocusRequester,
    private val cancelFocus: FocusRequester,
    private val onPrimary: () -> Unit,
    private val onDismiss: () -> Unit,
    private val noBrowser: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        if (landscape) {
            // Two-column layout: QR panel on the left, scrollable header and
            // body on the right.
            Row(
                modifier = Modifier.padding(24.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The QR panel gets a 180dp base size here, smaller than the 200dp used in
                // portrait, leaving room for the text column beside it.
                SignInQrPanel(state = state.value, baseSize = 180.dp)
                // The weight makes this column fill the width left after the QR panel and the 24dp
                // gap, and the vertical scroll lets a tall header and body scroll within that
                // column.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    SignInHeader(
                        hero = hero,
                        benefits = benefits,
                    )
                    // The body gets the unwrapped value of `noBrowser`, not the state holder.
                    SignInBody(
                        state = state.value,
                        reason = reason,
                        noBrowser = noBrowser.value,
                        hasPrimary = hasPrimary,
                        primaryFocus = primaryFocus,
                        cancelFocus = cancelFocus,
                        onPrimary = onPrimary,
                        onDismiss = onDismiss,
                    )
                }
            }
        } else {
            // Portrait stacks the header, QR panel and body in one scrolling column. Because the
            // scroll modifier comes before the padding, the 24dp padding is inside the scrolled
            // content and scrolls with it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                SignInHeader(
                    hero = hero,
                    benefits = benefits,
                )
                SignInQrPanel(state = state.value, baseSize = 200.dp)
                // Portrait needs this explicit 16dp gap before the body, because the landscape
                // spacing comes from the Row's arrangement.
                Spacer(modifier = Modifier.height(16.dp))
                SignInBody(
                    state = state.value,
                    reason = reason,
                    noBrowser = noBrowser.value,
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
