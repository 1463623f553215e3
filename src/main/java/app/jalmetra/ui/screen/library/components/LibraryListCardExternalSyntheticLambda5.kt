/*
 * Keeps thirteen values fixed at construction and, as a Function2 of a Composer and an Int,
 * forwards them to `$r8$lambda$pbo7uqZU1pCNABUBtzNxXpgRY6A` on each invocation. Its first six
 * fields match the grid card holder's in type and position, but it has no PaneType, Float or Long
 * fields.
 */
package app.jalmetra.ui.screen.library.components

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import app.jalmetra.data.CommunityCompatibilitySummary
import app.jalmetra.data.GameCompatibilityStatus
import app.jalmetra.data.LibraryItem
import app.jalmetra.ui.data.GameCardStats

// Holds the captured list card arguments and re-runs the card with them on recomposition.
class LibraryListCardExternalSyntheticLambda5(
    val `f$0`: Modifier,
    val `f$1`: LibraryItem,
    val `f$2`: Function0<*>,
    val `f$3`: Function0<*>,
    val `f$4`: Boolean,
    val `f$5`: Function1<*, *>,
    val `f$6`: Boolean,
    val `f$7`: GameCompatibilityStatus,
    val `f$8`: CommunityCompatibilitySummary,
    val `f$9`: GameCardStats,
    val `f$10`: Context,
    val `f$11`: Int,
    val `f$12`: Int,
) : Function2<Composer, Int, Any?> {

    /**
     * Sends f$0 to f$12 in declared order, then composer and changed. The target's parameter order
     * must match, and its return value is handed back unchanged.
     */
    override fun invoke(composer: Composer, changed: Int): Any? =
        `$r8$lambda$pbo7uqZU1pCNABUBtzNxXpgRY6A`(
            `f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`,
            `f$9`, `f$10`, `f$11`, `f$12`, composer, changed,
        )
}
