package app.jalmetra.ui.model

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.jalmetra.PluviaApp
import app.jalmetra.data.BootAdItem
import app.jalmetra.db.dao.LibraryPlayHistoryDao
import app.jalmetra.di.IAppTheme
import app.jalmetra.events.AndroidEvent
import app.jalmetra.ui.screen.xserver.endGameSession
import app.jalmetra.ui.util.SnackbarManager
import app.jalmetra.utils.WineProcessSnapshotHelper
import com.winlator.xserver.Window
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** What the game session's hosts show around it: the boot overlay while a game starts, and its status text. */
data class MainState(
    val showBootingSplash: Boolean = false,
    val bootingSplashText: String = "",
    val bootingSplashHeroImageUrl: String? = null,
    val bootAd: BootAdItem? = null,
)

/**
 * The main screen's state holder; the graph builds it with what MainViewModel_Factory passes. It
 * follows the boot overlay's events while a game starts, records a game as played once its window
 * shows, and ends a session for its host.
 */
@HiltViewModel
class MainViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val savedStateHandle: SavedStateHandle,
    private val appTheme: IAppTheme,
    private val libraryPlayHistoryDao: LibraryPlayHistoryDao,
) : ViewModel() {
    private val _state = MutableStateFlow(MainState())
    val state: StateFlow<MainState> = _state.asStateFlow()

    private val onSplashText: (AndroidEvent.SetBootingSplashText) -> Unit = { event ->
        _state.update { it.copy(showBootingSplash = true, bootingSplashText = event.text) }
    }
    private val onClearSplash: (AndroidEvent.ClearBootingSplash) -> Unit = { hideBootingSplash() }

    init {
        PluviaApp.events.on(onSplashText)
        PluviaApp.events.on(onClearSplash)
    }

    override fun onCleared() {
        PluviaApp.events.off(onSplashText)
        PluviaApp.events.off(onClearSplash)
    }

    private fun hideBootingSplash() = _state.update { it.copy(showBootingSplash = false) }

    /** The game counts as played once one of its own windows shows. */
    fun onWindowMapped(context: Context, window: Window, appId: String) {
        if (WineProcessSnapshotHelper.isSystemProcessName(window.className)) return
        viewModelScope.launch { libraryPlayHistoryDao.setLastPlayed(appId, System.currentTimeMillis()) }
    }

    /** Ends [appId]'s session (its after-exit steps included), then [onComplete]. */
    fun exitSteamApp(context: Context, appId: String, onComplete: () -> Unit) {
        viewModelScope.launch {
            hideBootingSplash()
            endGameSession(context, appId)
            onComplete()
        }
    }

    fun onGameLaunchError(error: String) {
        hideBootingSplash()
        SnackbarManager.show(error)
    }
}
