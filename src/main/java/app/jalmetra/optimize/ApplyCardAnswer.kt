package app.jalmetra.optimize

import android.content.Context

import com.winlator.container.Container

/**
 * Apply one card answer to the loaded state: emits the answer event, updates
 * the ladder/cards state and starts any follow-up change. Returns the new
 * state and whether the card should be dismissed.
 */
private suspend fun applyCardAnswer(
    context: Context,
    appId: String,
    card: OptimizeCard,
    action: String,
    profileOverride: OptimizeProfile?,
    container: Container,
    store: OptimizeStore,
    current: OptimizeLocalState,
): Pair<OptimizeLocalState, Boolean> {
    val now = System.currentTimeMillis()
    OptimizeController.answerEvent(appId, current, card, action, profileOverride)

    // Every answer clears the pending card and records the wire action; the branches build on this
    // copy.
    var state = current.copy(pendingCard = null, lastAnswer = OptimizeCards.wireAction(action, card.kind))
    val profile = state.activeProfile
    val dismiss: Boolean

    // Kind checks come first, so a cap or short card never reaches the action branches below.
    when {
        card.kind == "cap" && action == "cap" ->
            return OptimizeController.holdCap(context, appId, container, store, state, card)
        card.kind == "cap" -> {
            state = OptimizeCards.capDeclined(state, now)
            dismiss = true
        }
        // A short card keeps no record of the answer unless it is being undone.
        card.kind == "short" && action != "undo" -> {
            // This starts from current rather than state, so lastAnswer is dropped as well.
            state = current.copy(pendingCard = null)
            dismiss = true
        }
        action == "continue" -> { state = OptimizeLadders.resumed(state); dismiss = true }
        action == "undo_all" -> return OptimizeController.restore(
            context, appId, container, store, state, LadderState.EXHAUSTED,
        )
        action == "optimize" -> {
            state = state.copy(notNowUntil = null)
            // With no override, optimizing always switches to BALANCED.
            val next = profileOverride ?: OptimizeProfile.BALANCED
            return OptimizeController.switchTo(
                context, appId, container, store, state, next, card.metrics,
            )
        }
        action == "stop" -> { setLadder(profile, state, LadderState.PAUSED, null).also { state = it }; dismiss = true }
        action == "undo" -> return OptimizeController.undoStep(
            context, appId, container, store, state, card.rungId,
        )
        action == "happy" -> { setLadder(profile, state, LadderState.DONE, null).also { state = it }; dismiss = true }
        action == "never" -> {
            state = state.copy(optedOut = true)
            dismiss = true
        }
        action == "dismissed" -> when (card.kind) {
            "first" -> {
                state = state.copy(notNowUntil = OptimizeCards.notNow(card, now))
                dismiss = true
            }
            "entitlement" -> dismiss = true
            else -> {
                // Dismissing any other card pauses the ladder only while it is TRYING.
                state = setLadder(profile, state, LadderState.PAUSED, setOf(LadderState.TRYING))
                dismiss = true
            }
        }
        action == "keep_going" -> { state = setLadder(profile, state, LadderState.TRYING, null); dismiss = true }
        action == "not_now" -> {
            state = state.copy(notNowUntil = OptimizeCards.notNow(card, now))
            dismiss = true
        }
        else -> dismiss = true
    }
    return state to dismiss
}

/** Move the active ladder to [next], optionally only from [only] states. */
private fun setLadder(
    profile: OptimizeProfile?,
    state: OptimizeLocalState,
    next: LadderState,
    only: Set<LadderState>?,
): OptimizeLocalState {
    // With no active profile the state is returned unchanged.
    if (profile == null) return state
    val ladder = state.ladder(profile)
    if (only != null && ladder.state !in only) return state
    // Every move resets attempts to zero.
    return state.withLadder(profile, ladder.copy(state = next, attempts = 0))
}
