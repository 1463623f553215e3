package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.CommunityTheme
import app.jalmetra.theme.ThemeManager

/**
 * Deletes a community theme. Non-@Composable wrapper around
 * ThemeManager.deleteCommunityTheme.
 */
internal suspend fun deleteFromCommunityResult(theme: CommunityTheme): Result<Unit> =
    ThemeManager.deleteCommunityTheme(theme.id)
