package app.jalmetra.ui.data

import app.jalmetra.data.CommunityCompatibilitySummary
import app.jalmetra.data.GameCompatibilityStatus
import app.jalmetra.data.LibraryItem

/**
 * What the library's cards show beside each game: its device compatibility (by name) and community
 * verdict, known once their services report them, and [imageRefreshCounter], which a changed art
 * setting bumps so that the cards load their images again.
 */
data class LibraryState(
    val imageRefreshCounter: Long = 0,
    val compatibilityMap: Map<String, GameCompatibilityStatus> = emptyMap(),
    val communityCompatibility: Map<String, CommunityCompatibilitySummary> = emptyMap(),
)

fun LibraryState.communityCompatibilityFor(item: LibraryItem): CommunityCompatibilitySummary? = communityCompatibility[item.appId]

/** The card's play line: when the game was last played, if ever. */
fun LibraryState.statsFor(item: LibraryItem): GameCardStats? = item.lastPlayed.takeIf { it > 0 }?.let { GameCardStats(it) }
