package app.jalmetra.ui.model

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.jalmetra.data.AmazonGame
import app.jalmetra.data.EpicGame
import app.jalmetra.data.GOGGame
import app.jalmetra.data.GameSource
import app.jalmetra.data.LibraryItem
import app.jalmetra.data.LibraryPlayHistory
import app.jalmetra.data.SteamApp
import app.jalmetra.db.dao.AmazonGameDao
import app.jalmetra.db.dao.EpicGameDao
import app.jalmetra.db.dao.GOGGameDao
import app.jalmetra.db.dao.LibraryPlayHistoryDao
import app.jalmetra.db.dao.SteamAppDao
import app.jalmetra.enums.AppType
import app.jalmetra.utils.CustomGameScanner
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** The library: the games the database holds for each store and the custom games, as the library screen lists them. */
@HiltViewModel
class LibraryViewModel @Inject constructor(
    private val libraryPlayHistoryDao: LibraryPlayHistoryDao,
    private val steamAppDao: SteamAppDao,
    private val gogGameDao: GOGGameDao,
    private val epicGameDao: EpicGameDao,
    private val amazonGameDao: AmazonGameDao,
    @ApplicationContext private val context: Context,
) : ViewModel() {
    /**
     * Every store's games and the custom games, sorted by name, each last played when its store or
     * the play history says so (the later of the two); the DAOs and the custom-games scanner keep it
     * current.
     */
    val items: StateFlow<List<LibraryItem>> =
        combine(
            combine(
                steamAppDao.getAllOfType(AppType.game.code).combine(steamAppDao.getInstalledIds(), ::Pair),
                gogGameDao.getAll(),
                epicGameDao.getAll(),
                amazonGameDao.getAll(),
                libraryPlayHistoryDao.getAll(),
            ) { steam, gog, epic, amazon, history -> StoreRows(steam, gog, epic, amazon, history) },
            // The custom games' folders are scanned again whenever they changed.
            CustomGameScanner.changes.map { CustomGameScanner.scan(context) }.flowOn(Dispatchers.IO),
        ) { (steam, gog, epic, amazon, history), custom ->
            val played = history.associate { it.appId to it.lastPlayed }
            val (steamApps, steamInstalled) = steam
            (steamApps.map { LibraryItem("${GameSource.STEAM.name}_${it.id}", it.name, GameSource.STEAM, it.id in steamInstalled) } +
                gog.map { LibraryItem("${GameSource.GOG.name}_${it.id}", it.title, GameSource.GOG, it.isInstalled, it.lastPlayed) } +
                epic.map { LibraryItem("${GameSource.EPIC.name}_${it.id}", it.title, GameSource.EPIC, it.isInstalled, it.lastPlayed) } +
                amazon.map { LibraryItem("${GameSource.AMAZON.name}_${it.appId}", it.title, GameSource.AMAZON, it.isInstalled, it.lastPlayed) } +
                custom)
                .map { item -> played[item.appId]?.takeIf { it > item.lastPlayed }?.let { item.copy(lastPlayed = it) } ?: item }
                .sortedBy { it.name.lowercase() }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** What the database holds for the library, read together. */
    private data class StoreRows(
        val steam: Pair<List<SteamApp>, List<Int>>,
        val gog: List<GOGGame>,
        val epic: List<EpicGame>,
        val amazon: List<AmazonGame>,
        val history: List<LibraryPlayHistory>,
    )
}
