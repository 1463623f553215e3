/*
 * One page of community themes, flagged when more results remain.
 */
package app.jalmetra.theme

data class CommunityPage(
    val themes: List<CommunityTheme>,
    val hasMore: Boolean,
)
