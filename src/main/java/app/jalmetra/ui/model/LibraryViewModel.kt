package app.jalmetra.ui.model

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.jalmetra.data.GameSource
import app.jalmetra.data.LibraryItem
import app.jalmetra.db.dao.AmazonGameDao
import app.jalmetra.db.dao.EpicGameDao
import app.jalmetra.db.dao.GOGGameDao
import app.jalmetra.db.dao.LibraryPlayHistoryDao
import app.jalmetra.db.dao.SteamAppDao
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** The library: the games the database holds for each store, as the library screen lists them. */
@HiltViewModel
class LibraryViewModel @Inject constructor(
    private val libraryPlayHistoryDao: LibraryPlayHistoryDao,
    private val steamAppDao: SteamAppDao,
    private val gogGameDao: GOGGameDao,
    private val epicGameDao: EpicGameDao,
    private val amazonGameDao: AmazonGameDao,
    @ApplicationContext private val context: Context,
) : ViewModel() {
    /** Every store's games, sorted by name; the DAOs keep it current. */
    val items: StateFlow<List<LibraryItem>> =
        combine(gogGameDao.getAll(), epicGameDao.getAll(), amazonGameDao.getAll()) { gog, epic, amazon ->
            (gog.map { LibraryItem("${GameSource.GOG.name}_${it.id}", it.title, GameSource.GOG) } +
                epic.map { LibraryItem("${GameSource.EPIC.name}_${it.id}", it.title, GameSource.EPIC) } +
                amazon.map { LibraryItem("${GameSource.AMAZON.name}_${it.appId}", it.title, GameSource.AMAZON) })
                .sortedBy { it.name.lowercase() }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
}
