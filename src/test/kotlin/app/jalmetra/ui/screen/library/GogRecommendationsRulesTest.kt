package app.jalmetra.ui.screen.library

import app.jalmetra.data.gog.GogMapRepository
import app.jalmetra.data.gog.GogRecProduct
import app.jalmetra.data.gog.GogRecommendationsRepository
import app.jalmetra.data.gog.GogScoreComparator
import app.jalmetra.data.gog.OwnedGameRef
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the daily pick rests on: which owned games seed it, and how suggestions rank. */
class GogRecommendationsRulesTest {
    @Test
    fun seedsAreTheWeightiestOwnedGamesGogKnowsRotatingWithTheDay() {
        val map = GogMapRepository.GogMap(mapOf("the witcher 3 wild hunt" to "1", "gwent" to "2", "cuphead" to "3"))
        val owned = listOf(
            // Another store's game is found by its title, marks and case aside.
            OwnedGameRef("The Witcher® 3: Wild Hunt", weight = 4),
            OwnedGameRef("Gwent", gogId = "2", weight = 3),
            OwnedGameRef("Cuphead", weight = 2),
            OwnedGameRef("Owned Twice", gogId = "5", weight = 1),
            // GOG doesn't know it: no seed.
            OwnedGameRef("Unknown Game", weight = 9),
        )
        val day0 = GogRecommendationsRepository.selectSeeds(map, owned, 0)
        assertEquals(listOf("1", "2", "3"), day0.map { it.gogId })
        assertEquals(listOf("2", "3", "5"), GogRecommendationsRepository.selectSeeds(map, owned, 1).map { it.gogId })
        assertEquals(listOf("5", "1", "2"), GogRecommendationsRepository.selectSeeds(map, owned, -1).map { it.gogId })
    }

    @Test
    fun higherScoresRankFirst() {
        val aggregates = listOf(3, 11, 7).map { score ->
            GogRecommendationsRepository.Aggregate(GogRecProduct(score.toLong(), 1, null)).also { it.score = score }
        }
        assertEquals(listOf(11, 7, 3), aggregates.sortedWith(GogScoreComparator<Any>()).map { it.score })
    }
}
