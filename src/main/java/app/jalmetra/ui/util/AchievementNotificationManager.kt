package app.jalmetra.ui.util

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The achievement the game just unlocked, which the in-game screen shows over the game until it is cleared. */
object AchievementNotificationManager {
    data class Notice(val displayName: String, val iconUrl: String?)

    private val _current = MutableStateFlow<Notice?>(null)
    val current: StateFlow<Notice?> = _current.asStateFlow()

    fun show(displayName: String, iconUrl: String?) {
        _current.value = Notice(displayName, iconUrl)
    }

    fun clear() {
        _current.value = null
    }
}
