/*
 * Wraps a goal segment's arguments as a (Composer, Int) -> Unit value, so the segment can be held
 * and invoked later as a composable body.
 */
package app.jalmetra.ui.component.dialog

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import app.jalmetra.optimize.OptimizeProfile

class OptimizeVisualsLambda1(
    private val profile: OptimizeProfile,
    private val otherProfile: OptimizeProfile,
    private val enabled: Boolean,
    private val onChange: (OptimizeProfile) -> Unit,
    private val modifier: Modifier,
    private val selected: Boolean,
    private val labelModifier: Modifier,
    private val onClick: (OptimizeProfile) -> Unit,
    private val changedFlags: Int,
    private val defaultFlags: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Forwards the captured values in constructor order, then the call-time composer and
        // changed flags.
        `OptimizeGoalSegment$lambda$3`(profile, otherProfile, enabled, onChange, modifier, selected, labelModifier, onClick, changedFlags, defaultFlags, composer, changed)
    }
}
