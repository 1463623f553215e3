/*
 * Names an install that failed to apply, with its error messages by key.
 */
package app.jalmetra.ui.component.dialog

data class PlacementApplyFailure(
    val installId: String,
    val installName: String,
    val errors: Map<String, String>,
)
