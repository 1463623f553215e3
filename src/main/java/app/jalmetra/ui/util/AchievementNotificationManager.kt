package app.jalmetra.ui.util

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The achievement the game just unlocked, which the in-game screen shows over the game until it is cleared; one
 * unlocked meanwhile waits its turn, shown once the one before is cleared.
 */
object AchievementNotificationManager {
    /** Not a data class: two unlocks of the same name are two notices, each shown in turn. */
    class Notice(val displayName: String, val iconUrl: String?)

    private val _current = MutableStateFlow<Notice?>(null)
    val current: StateFlow<Notice?> = _current.asStateFlow()
    private val waiting = ArrayDeque<Notice>()

    @Synchronized
    fun show(displayName: String, iconUrl: String?) {
        val notice = Notice(displayName, iconUrl)
        if (_current.value == null) _current.value = notice else waiting.addLast(notice)
    }

    @Synchronized
    fun clear() {
        _current.value = waiting.removeFirstOrNull()
    }
}
