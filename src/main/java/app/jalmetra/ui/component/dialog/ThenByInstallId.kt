/*
 * Adds install id as an ascending tie-breaker after the receiver comparator.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.ModProfileInstallState

private fun Comparator<ModProfileInstallState>.thenByInstallId(): Comparator<ModProfileInstallState> =
    thenBy { it.installId }
