/*
 * Suspends while handing the card's primary focus requester to the shared requestFocusAfterLayout
 * helper.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.ui.focus.FocusRequester
import app.jalmetra.ui.component.requestFocusAfterLayout

internal suspend fun requestCardPrimaryFocus(primaryFocus: FocusRequester) = primaryFocus.requestFocusAfterLayout()
