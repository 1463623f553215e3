package app.jalmetra.optimize

/**
 * What a switch to another profile has to do:
 *
 *  - [revertPending]: the other profiles that still have a pending rung.
 *  - [revertKept]: the applied rungs of the other profiles, newest first per
 *    profile, paired with the profile they belong to.
 *  - [reapply]: the target profile's kept rungs that are not applied.
 */
data class SwitchPlan(
    val revertPending: List<OptimizeProfile>,
    val revertKept: List<Pair<OptimizeProfile, String>>,
    val reapply: List<String>,
) {
    val isEmpty: Boolean get() = revertPending.isEmpty() && revertKept.isEmpty() && reapply.isEmpty()

    companion object {
        // A null target makes every profile one to revert and leaves nothing to reapply.
        fun of(state: OptimizeLocalState, target: OptimizeProfile?): SwitchPlan {
            val away = state.profiles.filterKeys { it != target }

            // Profiles other than the target with a pending rung, in profile order.
            val revertPending = away.filterValues { it.pending != null }.keys.sortedBy { it.ordinal }

            // Applied rungs of the other profiles, reverted in reverse order.
            val revertKept = away.entries
                .sortedBy { it.key.ordinal }
                .flatMap { (profile, ladder) ->
                    ladder.kept.filter { it.applied }.asReversed().map { profile to it.rungId }
                }

            // Kept rungs of the target that are not applied yet.
            val reapply = target?.let { state.profiles[it]?.kept }?.filterNot { it.applied }?.map { it.rungId }
                ?: emptyList()
            // Profiles are sorted by ordinal, so the plan does not follow map order. Applied kept
            // rungs a, b, c of one profile p give (p, c), (p, b), (p, a).
            return SwitchPlan(revertPending, revertKept, reapply)
        }
    }
}
