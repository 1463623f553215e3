package app.jalmetra.optimize

import app.jalmetra.R

/**
 * `pillRes` matches these without an else, so a new subclass must be added there too.
 */
sealed class OptimizeStatus {
    data object Exhausted : OptimizeStatus()
    data object Done : OptimizeStatus()
    data object Paused : OptimizeStatus()
    data object Waiting : OptimizeStatus()
    data object TuningNext : OptimizeStatus()
    data object TrialUsed : OptimizeStatus()
    data object Off : OptimizeStatus()
    data object Never : OptimizeStatus()
    data object Measuring : OptimizeStatus()
    data class Trying(val change: OptimizeChange?) : OptimizeStatus()
    data object NotStarted : OptimizeStatus()
    data object RetryNext : OptimizeStatus()

    companion object {
        /**
         * Matched exactly, so a differently cased plan name is not unlimited.
         */
        private val UNLIMITED_ACCOUNT_PLANS = setOf("pro", "patron")

        // Pure: state -> status.
        //
        // `accountChangedAt`: a failed entitlement check stamped at-or-before the last
        // account change no longer yields TrialUsed and falls through to the other arms.
        fun of(state: OptimizeLocalState, accountChangedAt: Long = 0L): OptimizeStatus {
            // With no active ladder the status is only ever Never or Off.
            val optimize = state.active ?: return if (state.never) Never else Off
            // A pending rung that carries a revert is ignored, so the status falls through to the
            // ladder-state arms instead of reporting Measuring or Trying.
            val pending = optimize.pending?.takeIf { it.revert == null }
            // Order matters. The pending arms win over every ladder state, and RetryNext must stay
            // above TuningNext because both match TRYING.
            return when {
                pending != null && pending.shortSessions > 0 -> Measuring
                // Pending rung without short sessions yet.
                pending != null -> Trying(OptimizeChange.of(pending.rung))
                // The last sync was refused for lack of entitlement.
                optimize.state == LadderState.TRYING &&
                    optimize.lastStatus == "entitlement_required" &&
                    // Not sticky past an account change: the prior account's failed check says
                    // nothing about this one.
                    !predatesAccountChange(state.entitlementCheckedAt, accountChangedAt) -> TrialUsed
                optimize.state == LadderState.IDLE -> NotStarted
                // The last tried rung failed to apply.
                optimize.state == LadderState.TRYING && optimize.tried.lastOrNull()?.result == "apply_failed" -> RetryNext
                optimize.state == LadderState.TRYING -> TuningNext
                optimize.state == LadderState.PAUSED -> Paused
                optimize.state == LadderState.DONE -> Done
                optimize.state == LadderState.WAITING -> Waiting
                else -> Exhausted
            }
        }

        // The quota line for the current entitlement. `null` for a signed-in member with
        // no tier whose account plan isn't an unlimited one, and when no entitlement is known.
        fun entitlementLine(
            entitlement: Entitlement?,
            exhausted: Boolean,
            signedIn: Boolean,
            member: Boolean,
            accountPlan: String?,
        ): EntitlementLine? = when {
            // Checked first, so a signed-out user sees the offer even if an unlimited or monthly
            // entitlement is known.
            !signedIn -> EntitlementLine.Offer(entitlement.limitOrDefault())
            entitlement?.plan == Entitlement.Plan.UNLIMITED -> EntitlementLine.Unlimited
            // An exhausted flag pins the meter at full. Otherwise `used` is clamped, e.g. 5 used
            // of 3 reads 3 of 3.
            entitlement != null && entitlement.plan == Entitlement.Plan.MONTHLY -> EntitlementLine.Monthly(
                used = if (exhausted) entitlement.quota else entitlement.used.coerceAtMost(entitlement.quota),
                limit = entitlement.quota,
                resetsAt = entitlement.periodResetsAt,
            )
            // This arm ends the `when` for a tierless member. A plan outside the unlimited set
            // gives null, so the exhausted and trial arms below never reach such members.
            member && entitlement?.tier == null -> accountPlan
                ?.takeIf { it in UNLIMITED_ACCOUNT_PLANS }
                ?.let { EntitlementLine.Unlimited }
            // This precedes the null check, so an exhausted flag with no entitlement still yields
            // Exhausted with the default limit.
            exhausted -> EntitlementLine.Exhausted(entitlement.limitOrDefault())
            entitlement == null -> null
            // A "none" record without a tier has nothing left.
            entitlement.state == "none" && entitlement.tier == null -> EntitlementLine.Exhausted(entitlement.quota)
            // 1 used of 3 is a trial. Exactly 3 of 3 falls to the exhausted arm below.
            entitlement.used < entitlement.quota ->
                EntitlementLine.Trial(used = entitlement.used, limit = entitlement.quota)
            else -> EntitlementLine.Exhausted(entitlement.quota)
        }


        // Pill text for a quota line.
        fun entitlementPill(line: EntitlementLine): PlanText = when (line) {
            // Unlimited always names the Pro plan, whatever the account plan was.
            EntitlementLine.Unlimited -> PlanText(R.string.optimize_plan_unlimited, args = listOf(PlanName.PRO))
            is EntitlementLine.Offer -> PlanText(R.string.optimize_plan_signed_out)
            is EntitlementLine.Trial -> PlanText(R.plurals.optimize_trial_progress, line.limit,
                listOf(line.used, line.limit))
            is EntitlementLine.Exhausted -> PlanText(R.plurals.optimize_trial_progress, line.limit,
                listOf(line.limit, line.limit))
            // With a reset date the meter names it; otherwise the plain meter.
            is EntitlementLine.Monthly -> when {
                line.resetsAt != null -> PlanText(R.plurals.optimize_plan_monthly_resets, line.limit,
                    listOf(line.used, line.limit), date = line.resetsAt)
                else -> PlanText(R.plurals.optimize_plan_monthly, line.limit,
                    listOf(line.used, line.limit))
            }
        }

        // Upsell for signed-out offers, exhausted trials and used-up months.
        fun showsUpsell(line: EntitlementLine?): Boolean = when (line) {
            is EntitlementLine.Offer, is EntitlementLine.Exhausted -> true
            is EntitlementLine.Monthly -> line.usedUp
            else -> false
        }

        // Subtitle for the upsell; null where no upsell text applies.
        fun upsellSubtitle(line: EntitlementLine?): PlanText? = when (line) {
            is EntitlementLine.Offer -> PlanText(R.plurals.optimize_trial_offer, line.limit,
                listOf(line.limit))
            is EntitlementLine.Exhausted -> PlanText(R.plurals.optimize_upsell_free_used, line.limit,
                listOf(line.limit))
            is EntitlementLine.Monthly -> when {
                // This matches `showsUpsell`: a monthly line that is not used up gets no subtitle.
                !line.usedUp -> null
                line.resetsAt != null -> PlanText(R.plurals.optimize_upsell_monthly_used_resets,
                    line.limit, listOf(line.limit), date = line.resetsAt)
                else -> PlanText(R.plurals.optimize_upsell_monthly_used, line.limit,
                    listOf(line.limit))
            }
            else -> null
        }

        // Monthly game limit when known, else 3.
        fun upsellMonthlyGames(line: EntitlementLine?): Int = (line as? EntitlementLine.Monthly)?.limit ?: 3

        // Plan line naming both plans and the monthly game count.
        fun upsellPlanLine(line: EntitlementLine?): PlanText =
            upsellMonthlyGames(line).let { games ->
                PlanText(R.plurals.optimize_upsell_plan_line, games,
                    listOf(PlanName.BASIC, games, PlanName.PRO))
            }

        // False only when the sentence would duplicate a pill that already says it all.
        fun showsSentence(status: OptimizeStatus): Boolean =
            status != Measuring && status != TuningNext && status != Paused

        // Pill text for a status; null for Off and Never.
        fun pillRes(status: OptimizeStatus, line: EntitlementLine? = null): Int? = when (status) {
            Measuring -> R.string.optimize_pill_measuring
            // NotStarted shares the tuning pill.
            NotStarted, TuningNext, RetryNext, is Trying -> R.string.optimize_pill_tuning
            Paused -> R.string.optimize_status_paused
            // A spent ladder reads the same as a finished one.
            Done, Exhausted -> R.string.optimize_pill_done
            Waiting -> R.string.optimize_pill_waiting
            // Month used for a monthly plan, trial used otherwise.
            TrialUsed -> if (line is EntitlementLine.Monthly) R.string.optimize_pill_month_used
                else R.string.optimize_pill_trial_used
            Off, Never -> null
        }

        // Power when a finished, non-Power profile runs hot; otherwise the verdict, else the
        // stored "first" card's profile. Off is never a recommendation.
        fun suggestedProfile(
            state: OptimizeLocalState,
            verdict: OptimizeProfile?,
            hot: Boolean,
        ): OptimizeProfile? {
            val current = state.activeProfile
            // `of` is called with the default account-change time, which leaves the Done arm
            // unaffected.
            if (current != null && current != OptimizeProfile.POWER && hot &&
                of(state) == Done
            ) {
                return OptimizeProfile.POWER
            }
            // Only a card of kind "first" supplies a cached profile, and the verdict takes
            // priority over it.
            val cached = state.card?.takeIf { it.kind == "first" }?.profile
            // OFF is filtered after the verdict has already been chosen over the cache. An OFF
            // verdict therefore yields null rather than falling back to the cached profile.
            return (verdict ?: cached)
                ?.takeUnless { it == OptimizeProfile.OFF }
        }

        // Number of kept rungs that are applied.
        fun keptCount(state: OptimizeLocalState): Int =
            state.active?.kept?.count { kept -> kept.applied } ?: 0

        // The cap of the last applied kept rung that has one.
        fun heldCapFps(state: OptimizeLocalState): Int? =
            state.active?.kept
                ?.lastOrNull { rung -> rung.applied && OptimizeCards.capFps(rung.rung) != null }
                ?.let { rung -> OptimizeCards.capFps(rung.rung) }
    }
}
