package app.jalmetra.ui.screen.support

/** Per-component install state. */
internal sealed class ComponentStatus {
    /** Installed. */
    data object Applied : ComponentStatus()

    /** Install didn't succeed; [result] tells why. */
    data class ApplyProblem(val result: SupportComponentApplier.Result) : ComponentStatus()

    /** Removed. */
    data object Restored : ComponentStatus()

    /** Restore didn't succeed; [result] tells why. */
    data class RestoreProblem(val result: SupportComponentApplier.Result) : ComponentStatus()
}
