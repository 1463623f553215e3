/*
 * Shows a pending game invite from GameInviteNotificationManager as a small card with Join and
 * Decline buttons. InviteOverlay reads the current invite and draws nothing when there is none.
 * Otherwise it looks up the inviter's name through SteamService and owns a busy flag and a
 * coroutine scope, both handed to InviteOverlayContent. Join runs DeepLink.lobbyAction in that
 * scope, then either marks the invite accepted or clears it. Decline clears it at once, and both
 * buttons stay disabled while a join is in flight.
 */
package app.jalmetra.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.jalmetra.service.SteamService
import app.jalmetra.ui.util.GameInvite
import app.jalmetra.ui.util.GameInviteNotificationManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import timber.log.Timber

/** A friend's invite over the running game ([GameInviteNotificationManager]), named once the session knows them. */
@Composable
fun InviteOverlay(modifier: Modifier = Modifier) {
    val invite = GameInviteNotificationManager.current.collectAsState().value ?: return
    // Keying remember on the invite resets the name to null whenever a different invite arrives,
    // so the previous inviter's name is never shown against a new invite.
    val inviterName = remember(invite) { mutableStateOf<String?>(null) }
    // Keyed on the invite, so a new invite cancels any lookup still running; an unknown friend
    // leaves the name null and the Steam id stays on screen.
    LaunchedEffect(invite) { inviterName.value = SteamService.friend(invite.fromSteamId)?.name }
    // One flag shared by both buttons, so Decline cannot fire while a Join request is running.
    val busy = remember { mutableStateOf(false) }
    // This scope is cancelled when the overlay leaves composition, which cancels a join still in
    // progress.
    val scope = rememberCoroutineScope()
    Surface(modifier.padding(16.dp), shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surface) {
        InviteOverlayContent(invite, inviterName, scope, busy)
    }
}

@Composable
private fun InviteOverlayContent(invite: GameInvite, inviterName: MutableState<String?>, scope: CoroutineScope, busy: MutableState<Boolean>) {
    Column(
        modifier = Modifier
            .widthIn(max = 320.dp)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Fall back to the raw Steam id until the inviter's name is known
        val displayName = inviterName.value ?: invite.fromSteamId.toString()
        Text(
            text = displayName,
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Text(
            text = "invited you to play",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(
                onClick = {
                    busy.value = true
                    scope.launch {
                        try {
                            val result = DeepLink.lobbyAction(
                                friendSteamId = invite.fromSteamId,
                                action = DeepLink.LobbyAction.Join,
                            )
                            if (result.isSuccess) {
                                GameInviteNotificationManager.markAccepted()
                            } else {
                                Timber.w("Invite join failed: ${result.exceptionOrNull()?.message}")
                                GameInviteNotificationManager.clear()
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            Timber.e(e, "Invite join error")
                            GameInviteNotificationManager.clear()
                        } finally {
                            // Runs on success, failure and cancellation alike, so the buttons are
                            // always re-enabled when the coroutine ends.
                            busy.value = false
                        }
                    }
                },
                enabled = !busy.value,
            ) {
                Icon(
                    imageVector = Icons.Filled.CheckCircle,
                    contentDescription = "Join",
                    modifier = Modifier.size(18.dp),
                )
                Spacer(modifier = Modifier.size(6.dp))
                Text("Join")
            }
            TextButton(
                onClick = {
                    GameInviteNotificationManager.clear()
                },
                enabled = !busy.value,
            ) {
                Icon(
                    imageVector = Icons.Filled.Clear,
                    contentDescription = "Decline",
                    modifier = Modifier.size(18.dp),
                )
                Spacer(modifier = Modifier.size(6.dp))
                Text("Decline")
            }
        }
    }
}
