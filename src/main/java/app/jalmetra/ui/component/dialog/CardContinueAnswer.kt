/*
 * Sends the "continue" answer for a card through the sign-in gate, without passing any profile.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import app.jalmetra.optimize.OptimizeCard
import app.jalmetra.optimize.OptimizeController

/** [answer] is expected to apply its own default profile. */
internal suspend fun requireContinueAnswer(
    gate: OptimizeGate,
    request: OptimizeController.CardRequest,
    context: Context,
    card: OptimizeCard,
    answer: (Context, OptimizeController.CardRequest, OptimizeCard, String) -> Unit,
) {
    // When signed out, this is skipped and the gate holds it as its pending action.
    gate.require(request.appId) {
        answer(context, request, card, "continue")
    }
}
