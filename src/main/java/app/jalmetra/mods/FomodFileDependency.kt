/*
 * Names a file together with a required file state for it.
 */
package app.jalmetra.mods

data class FomodFileDependency(
    val file: String,
    val state: FomodRequiredFileState,
)
