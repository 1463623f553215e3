package app.jalmetra.utils

/**
 * What Optimize has armed for the session that is starting: whether it is on, the goal and
 * profile, the rung's step and template id, and how applying it went. The controller sets it
 * before a launch; the session record and the trial stamp read it.
 */
object OptimizeState {
    @Volatile var enabled: Boolean = false
    @Volatile var goal: String? = null
    @Volatile var step: String? = null
    @Volatile var profileId: String? = null
    @Volatile var templateId: String? = null
    @Volatile var applyResult: String? = null
}
