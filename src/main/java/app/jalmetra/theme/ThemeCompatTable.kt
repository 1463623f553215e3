/*
 * Decides a store theme's compatibility: an explicit entry for its id wins; otherwise its
 * normalised target names decide between incompatible and unverified.
 */
package app.jalmetra.theme

import java.util.Locale

class ThemeCompatTable(
    val themes: Map<String, ThemeCompatStatus> = emptyMap(),
    val incompatibleTargets: Set<String> = emptySet(),
) {
    fun statusOf(theme: StoreTheme): ThemeCompatStatus {
        themes[theme.id]?.let { return it }

        // A theme with no non-blank targets stays UNVERIFIED.
        val keys = (listOfNotNull(theme.target) + theme.targets)
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotEmpty() }

        // Incompatible only when every one of the theme's targets is listed.
        if (keys.isNotEmpty() && keys.all { it in incompatibleTargets }) {
            return ThemeCompatStatus.INCOMPATIBLE
        }
        return ThemeCompatStatus.UNVERIFIED
    }
}
