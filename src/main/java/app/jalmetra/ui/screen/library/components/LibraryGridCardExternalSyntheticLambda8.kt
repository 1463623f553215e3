/*
 * Stores thirty-one values fixed at construction as read-only properties and, as a Function2
 * taking a Composer and an Int, hands them all to `$r8$lambda$kvEXEwDC1Mhl0VOU2N3W19sd6Fs` each
 * time it is invoked. The object holds no other state, so every call passes the same captured
 * values.
 */
package app.jalmetra.ui.screen.library.components

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import app.jalmetra.data.CommunityCompatibilitySummary
import app.jalmetra.data.GameCompatibilityStatus
import app.jalmetra.data.LibraryItem
import app.jalmetra.ui.data.GameCardStats
import app.jalmetra.ui.enums.PaneType

// Holds the captured grid card arguments and re-runs the card with them on recomposition.
class LibraryGridCardExternalSyntheticLambda8(
    val `f$0`: Modifier,
    val `f$1`: LibraryItem,
    val `f$2`: Function0<*>,
    val `f$3`: Function0<*>,
    val `f$4`: Boolean,
    val `f$5`: Function1<*, *>,
    val `f$6`: Float,
    val `f$7`: PaneType,
    val `f$8`: Long,
    val `f$9`: Boolean,
    val `f$10`: Float,
    val `f$11`: Function0<*>,
    val `f$12`: Function0<*>,
    val `f$13`: GameCompatibilityStatus,
    val `f$14`: CommunityCompatibilitySummary,
    val `f$15`: GameCardStats,
    val `f$16`: Boolean,
    val `f$17`: Context,
    val `f$18`: Boolean,
    val `f$19`: Boolean,
    val `f$20`: Boolean,
    val `f$21`: Boolean,
    val `f$22`: Modifier,
    val `f$23`: Float?,
    val `f$24`: Int?,
    val `f$25`: Boolean,
    val `f$26`: Boolean?,
    val `f$27`: Int,
    val `f$28`: Int,
    val `f$29`: Int,
    val `f$30`: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Passes f$0 through f$30 in declared order, then composer and changed, and returns whatever
     * the target returns. The positions must match the target's parameter list, so adding,
     * removing or reordering a field means changing this call too. Nullable fields such as f$23,
     * f$24 and f$26 go through unchanged, null included.
     */
    override fun invoke(composer: Composer, changed: Int): Any? =
        `$r8$lambda$kvEXEwDC1Mhl0VOU2N3W19sd6Fs`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`,
            `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`,
            `f$22`, `f$23`, `f$24`, `f$25`, `f$26`, `f$27`, `f$28`, `f$29`, `f$30`, composer, changed,
        )
}
