package app.jalmetra.ui.util

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** A friend's invite to play their game, as the Steam session hears it. */
data class GameInvite(val fromSteamId: Long)

/** The invite the in-game screen shows over the game until it is joined or declined. */
object GameInviteNotificationManager {
    private val _current = MutableStateFlow<GameInvite?>(null)
    val current: StateFlow<GameInvite?> = _current.asStateFlow()

    fun show(invite: GameInvite) {
        _current.value = invite
    }

    /** The invite was joined: it goes. */
    fun markAccepted() = clear()

    fun clear() {
        _current.value = null
    }
}
