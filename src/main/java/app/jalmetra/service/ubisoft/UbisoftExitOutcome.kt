/*
 * Three exit outcomes: session expired, session rejected, or a failure with its exit code.
 */
package app.jalmetra.service.ubisoft

sealed class UbisoftExitOutcome {
    data object SessionExpired : UbisoftExitOutcome()

    data object SessionRejected : UbisoftExitOutcome()

    data class Failed(val exitCode: Int) : UbisoftExitOutcome()
}
