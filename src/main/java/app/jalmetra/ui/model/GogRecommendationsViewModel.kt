package app.jalmetra.ui.model

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.jalmetra.data.RecommendedGame
import app.jalmetra.data.gog.OwnedGameRef
import app.jalmetra.data.gog.gogDailyHero
import app.jalmetra.db.dao.AmazonGameDao
import app.jalmetra.db.dao.EpicGameDao
import app.jalmetra.db.dao.GOGGameDao
import app.jalmetra.db.dao.LibraryPlayHistoryDao
import app.jalmetra.service.gog.GOGAuthManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * The home screen's daily GOG pick: the games owned in GOG, Epic and Amazon seed it, weighted by
 * how recently they were played; it is worked out again as the library changes.
 */
@HiltViewModel
class GogRecommendationsViewModel @Inject constructor(
    private val libraryPlayHistoryDao: LibraryPlayHistoryDao,
    private val gogGameDao: GOGGameDao,
    private val epicGameDao: EpicGameDao,
    private val amazonGameDao: AmazonGameDao,
    @ApplicationContext private val context: Context,
) : ViewModel() {
    val dailyPick: StateFlow<RecommendedGame?> =
        combine(gogGameDao.getAll(), epicGameDao.getAll(), amazonGameDao.getAll(), libraryPlayHistoryDao.getAll()) { gog, epic, amazon, history ->
            val played = history.associate { it.appId to it.lastPlayed }
            gog.map { OwnedGameRef(it.title, it.id, it.iconUrl, weight(maxOf(it.lastPlayed, played["GOG_${it.id}"] ?: 0))) } +
                epic.map { OwnedGameRef(it.title, weight = weight(maxOf(it.lastPlayed, played["EPIC_${it.id}"] ?: 0))) } +
                amazon.map { OwnedGameRef(it.title, iconUrl = it.artUrl, weight = weight(maxOf(it.lastPlayed, played["AMAZON_${it.appId}"] ?: 0))) }
        }.map { owned ->
            // With nothing owned there is nothing to seed from: GOG isn't asked.
            if (owned.isEmpty()) return@map null
            val userId = GOGAuthManager.getStoredCredentials(context).getOrNull()?.userId.orEmpty()
            runCatching { gogDailyHero(context, owned, userId, LocalDate.now().toEpochDay()) }.getOrNull()
        }.flowOn(Dispatchers.IO).stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Played within a week counts 3, within three months 2, else 1. */
    private fun weight(lastPlayed: Long): Int = (System.currentTimeMillis() - lastPlayed).let {
        when {
            it < TimeUnit.DAYS.toMillis(7) -> 3
            it < TimeUnit.DAYS.toMillis(90) -> 2
            else -> 1
        }
    }
}
