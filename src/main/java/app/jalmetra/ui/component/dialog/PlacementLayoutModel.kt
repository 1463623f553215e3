/*
 * Display state: visibility, editability, selected names, an example result and a duplicate-folder
 * warning flag.
 */
package app.jalmetra.ui.component.dialog

data class PlacementLayoutModel(
    val visible: Boolean,
    val editable: Boolean,
    val multipleFolders: Boolean,
    val selectedNames: List<String>,
    val resultExample: String,
    val duplicateFolderWarning: Boolean,
)
