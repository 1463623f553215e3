/*
 * Orders install states from highest priority to lowest; equal priorities compare as equal.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.data.ModProfileInstallState

private val priorityDescending = compareByDescending<ModProfileInstallState> { it.priority }
