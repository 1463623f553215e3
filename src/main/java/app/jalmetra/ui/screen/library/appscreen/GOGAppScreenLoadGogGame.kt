/*
 * Looks up the GOG game for an id and writes it into Compose state, which may hold null.
 */
package app.jalmetra.ui.screen.library.appscreen

import androidx.compose.runtime.MutableState
import app.jalmetra.data.GOGGame
import app.jalmetra.service.gog.GOGService

internal suspend fun loadGogGame(gameId: String, gogGame: MutableState<GOGGame?>) { gogGame.value = GOGService.getGOGGameOf(gameId) }
