package app.jalmetra.ui.component.dialog

import app.jalmetra.data.ModInstall
import app.jalmetra.data.ModProfileInstallState

import kotlin.comparisons.compareValues

/** Orders installs by a saved profile state priority, lower priority first; missing state counts as 0. */
private class StatePriorityComparator(
    private val stateByInstallId: Map<String, ModProfileInstallState>,
) : Comparator<ModInstall> {
    /**
     * Equal priorities, including two installs with no saved state, compare as 0, leaving their
     * order to any chained tie-break.
     */
    override fun compare(a: ModInstall, b: ModInstall): Int =
        compareValues(
            stateByInstallId[a.installId]?.priority ?: 0,
            stateByInstallId[b.installId]?.priority ?: 0,
        )
}
