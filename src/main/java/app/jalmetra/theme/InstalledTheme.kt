/*
 * Describes one installed theme as an immutable value: its metadata, enabled state, options, total
 * and applied rule counts, missing dependencies and community links. Every field except id and
 * name has a default, and sharedFromHere is recomputed on each read from communityId and
 * communityInstalled.
 */
package app.jalmetra.theme

data class InstalledTheme(
    val id: String,
    val name: String,
    val author: String? = null,
    val version: String? = null,
    val description: String? = null,
    val enabled: Boolean = false,
    val options: List<ThemeOption> = emptyList(),
    val appliedFields: List<String> = emptyList(),
    val totalRules: Int = 0,
    val appliedRules: Int = 0,
    val missingDependencies: List<String> = emptyList(),
    val custom: Boolean = false,
    val native: Boolean = true,
    val updateAvailable: String? = null,
    val communityId: String? = null,
    val communityInstalled: Boolean = false,
) {
    /** Has a community entry but was not installed from the community. */
    val sharedFromHere: Boolean get() = communityId != null && !communityInstalled
}
