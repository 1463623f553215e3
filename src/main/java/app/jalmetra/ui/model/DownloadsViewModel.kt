package app.jalmetra.ui.model

import android.content.Context
import androidx.lifecycle.ViewModel
import app.jalmetra.db.dao.AmazonGameDao
import app.jalmetra.db.dao.EpicGameDao
import app.jalmetra.db.dao.GOGGameDao
import app.jalmetra.db.dao.SteamAppDao
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/** The downloads screen's state holder; the graph builds it with what DownloadsViewModel_Factory passes. */
@HiltViewModel
class DownloadsViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val steamAppDao: SteamAppDao,
    private val epicGameDao: EpicGameDao,
    private val gogGameDao: GOGGameDao,
    private val amazonGameDao: AmazonGameDao,
) : ViewModel()
