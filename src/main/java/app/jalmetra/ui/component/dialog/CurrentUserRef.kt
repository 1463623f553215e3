/*
 * Wraps the client's getCurrentUser as a bound function reference, so callers can invoke it
 * without holding the client.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.mods.NexusApiClient
import app.jalmetra.mods.NexusUserInfo

private fun currentUserRef(client: NexusApiClient): suspend () -> NexusUserInfo? = client::getCurrentUser
