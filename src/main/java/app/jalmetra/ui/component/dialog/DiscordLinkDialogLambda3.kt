/*
 * Holds every argument of discordLinkDialogContent so that call can be repeated later as a plain
 * two-argument function taking a Composer and a change value.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

internal class DiscordLinkDialogLambda3(
    private val state: DiscordLinkState,
    private val firstFlag: Boolean,
    private val secondFlag: Boolean,
    private val firstFocusRequester: FocusRequester,
    private val secondFocusRequester: FocusRequester,
    private val firstAction: () -> Unit,
    private val secondAction: () -> Unit,
    private val changedFlags: Int
) : Function2<Composer?, Int?, Unit> {
	override fun invoke(composer: Composer?, changed: Int?) {
		// The captured changedFlags and the caller's changed value are both forwarded, in that
		// order.
		discordLinkDialogContent(this.state, this.firstFlag, this.secondFlag, this.firstFocusRequester, this.secondFocusRequester, this.firstAction, this.secondAction, this.changedFlags, composer, changed)
	}
}
