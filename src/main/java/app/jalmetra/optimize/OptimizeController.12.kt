package app.jalmetra.optimize

import android.content.Context
import com.winlator.container.Container
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

object OptimizeController {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and the other work running
     * in it.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    data class CardRequest(
        val appId: String,
        val card: OptimizeCard,
        val entitlement: Entitlement?,
    )
    private val cardRequest = MutableStateFlow<CardRequest?>(null)

    /**
     * Undoes [rungId]: the pending trial when one is running, otherwise the last kept rung with
     * that id. The ladder steps back and an undo report is queued.
     */
    internal suspend fun undoStep(
        context: Context,
        appId: String,
        container: Container,
        store: OptimizeStore,
        state: OptimizeLocalState,
        rungId: String?,
    ): Pair<OptimizeLocalState, Boolean> {
        // With no active profile there is nothing to undo, so the state comes back unchanged and
        // counts as success.
        val profile = state.activeProfile ?: return state to true
        val ladder = state.ladder(profile)
        val pending = ladder.pending
        val backUp = OptimizeLadders.undoneOnTrial(ladder, rungId)
        // The trial is undone only when a trial is pending and undoneOnTrial gives a ladder to
        // step back to. Otherwise the last kept rung with that id is undone.
        if (pending != null && backUp != null) {
            // If the revert fails, the state comes back unchanged with false, and the rung's
            // directory is kept.
            if (!OptimizeReverter.revertLevers(context, container, pending.levers)) {
                return state to false
            }
            store.dropRungDir(profile, pending.rung.rungId)
            val report = undoReport(
                appId, profile, pending.rung.rungId, pending.rung.version,
                pending.baseline, pending.levers.size,
            )
            return queued(state, report).withLadder(profile, backUp) to true
        }
        val kept = ladder.kept.lastOrNull { it.rungId == rungId } ?: return state to true
        // A kept rung that was never applied changed no files, so only its record and directory
        // are removed.
        if (kept.applied && !OptimizeReverter.revertLevers(context, container, kept.levers)) {
            return state to false
        }
        store.dropRungDir(profile, kept.rungId)
        val updated = ladder.copy(
            state = LadderState.TRYING,
            kept = ladder.kept - kept,
            tried = ladder.tried.map {
                // Both id and version must match, so earlier versions of the same rung keep their
                // outcome.
                if (it.rungId == kept.rungId && it.version == kept.version) {
                    it.copy(outcome = "undo")
                } else {
                    it
                }
            },
            attempts = 0,
            before = kept.before,
        )
        val report = undoReport(appId, profile, kept.rungId, kept.version, kept.baseline, kept.levers.size)
        return queued(state, report).withLadder(profile, updated) to true
    }

    /**
     * The card's buttons route here. [profile], when set, is used instead of the card's own
     * profile.
     */
    fun answer(
        context: Context,
        appId: String,
        card: OptimizeCard,
        action: String,
        profile: OptimizeProfile? = null,
    ) {
        // Only this app's pending card is cleared. A card queued for another app stays.
        if (cardRequest.value?.appId == appId) {
            cardRequest.value = null
        }
        // The launched work keeps the application context, not the caller's shorter-lived one.
        val app = context.applicationContext
        scope.launch {
            answerBlock(app, appId, card, action, profile)
        }
    }

    internal fun answerEvent(
        appId: String,
        before: OptimizeLocalState,
        card: OptimizeCard,
        action: String,
        profileOverride: OptimizeProfile?,
    ) {
        val type = when {
            // On a cap card, every action other than "cap" is reported as declined.
            card.kind == "cap" ->
                if (action == "cap") "cap_accepted" else "cap_declined"
            action == "optimize" -> "card_accepted"
            action == "not_now" -> "card_not_now"
            // A dismissal counts as "not now" only on the first card. Other dismissals send no
            // event.
            action == "dismissed" && card.kind == "first" ->
                "card_not_now"
            action == "never" -> "card_never"
            action == "happy" -> "done"
            else -> return
        }
        cardEvent(appId, type, before, card, profileOverride ?: card.profile)
    }

    /** Applies a card answer through [change]. */
    internal suspend fun answerCard(
        context: Context,
        appId: String,
        card: OptimizeCard,
        action: String,
        profile: OptimizeProfile?,
    ): ChangeResult {
        // Only these actions change the container's files.
        val touchesFiles = action == "optimize" || action == "undo" || action == "undo_all" || action == "cap"
        return change(context, appId, touchesFiles, "answering a card") { container, store, state ->
            answerCardBlock(appId, card, action, profile, context, container, store, state)
        }
    }

    enum class ChangeResult {
        DONE,
        GAME_RUNNING,
        NO_CONTAINER,
        FAILED,
    }

    private data class Hint(val engine: String?, val meta: EngineHint.Meta?)
    internal class FirstOffer(
        val card: OptimizeCard,
        val body: JSONObject,
        val localBlock: String? = null,
    )
    data class Suggestion(val profile: OptimizeProfile, val hot: Boolean)
}
