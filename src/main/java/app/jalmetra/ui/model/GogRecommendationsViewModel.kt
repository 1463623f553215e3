package app.jalmetra.ui.model

import android.content.Context
import androidx.lifecycle.ViewModel
import app.jalmetra.db.dao.AmazonGameDao
import app.jalmetra.db.dao.EpicGameDao
import app.jalmetra.db.dao.GOGGameDao
import app.jalmetra.db.dao.LibraryPlayHistoryDao
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/** The GOG recommendations' state holder; the graph builds it with what its factory passes. */
@HiltViewModel
class GogRecommendationsViewModel @Inject constructor(
    private val libraryPlayHistoryDao: LibraryPlayHistoryDao,
    private val gogGameDao: GOGGameDao,
    private val epicGameDao: EpicGameDao,
    private val amazonGameDao: AmazonGameDao,
    @ApplicationContext private val context: Context,
) : ViewModel()
