package app.jalmetra.service.ea

import android.content.Context
import android.content.Intent
import app.jalmetra.ui.screen.auth.EaSteamLinkActivity
import app.jalmetra.ui.screen.auth.PageGate

/** Sends the user to EA's account connections page to link Steam, and hands its closing back to the step that opened it. */
object EaSteamLinkGate : PageGate() {
    /** Opens the page and waits until it closes; true once it was closed. */
    suspend fun open(context: Context): Boolean = open(context, Intent(context, EaSteamLinkActivity::class.java))
}
