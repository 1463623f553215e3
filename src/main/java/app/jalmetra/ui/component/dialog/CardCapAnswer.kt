/*
 * Passes the "cap" answer, with the caller's profile, through the sign-in gate for the request's
 * app id.
 */
package app.jalmetra.ui.component.dialog

import android.content.Context
import app.jalmetra.optimize.OptimizeCard
import app.jalmetra.optimize.OptimizeController
import app.jalmetra.optimize.OptimizeProfile

internal suspend fun requireCapAnswer(
    gate: OptimizeGate,
    request: OptimizeController.CardRequest,
    profile: OptimizeProfile,
    context: Context,
    card: OptimizeCard,
    answer: (Context, OptimizeController.CardRequest, OptimizeCard, String, OptimizeProfile) -> Unit,
) {
    // When signed out, the answer waits as the gate's pending action instead of being sent.
    gate.require(request.appId) {
        answer(context, request, card, "cap", profile)
    }
}
