/*
 * Fetches one page of community themes, passing the state's trimmed query, sort and mine-only flag
 * to ThemeManager.
 */
package app.jalmetra.ui.screen.settings

import app.jalmetra.theme.CommunityPage
import app.jalmetra.theme.ThemeManager

internal suspend fun loadCommunityPage(community: CommunityState, nextPage: Int): Result<CommunityPage> =
    ThemeManager.communityList(community.query.trim(), nextPage, community.sort, community.mineOnly)
