package app.jalmetra.ui.model

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import app.jalmetra.db.dao.LibraryPlayHistoryDao
import app.jalmetra.di.IAppTheme
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/** The main screen's state holder; the graph builds it with what MainViewModel_Factory passes. */
@HiltViewModel
class MainViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val savedStateHandle: SavedStateHandle,
    private val appTheme: IAppTheme,
    private val libraryPlayHistoryDao: LibraryPlayHistoryDao,
) : ViewModel()
