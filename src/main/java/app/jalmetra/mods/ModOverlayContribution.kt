/*
 * Pairs a mod-owned file with the install id and priority that contributed it.
 */
package app.jalmetra.mods

data class ModOverlayContribution(
    val installId: String,
    val priority: Int,
    val file: ModOwnedFile,
)
