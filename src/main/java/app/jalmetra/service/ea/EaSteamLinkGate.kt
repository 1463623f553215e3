package app.jalmetra.service.ea

import android.content.Context
import android.content.Intent
import app.jalmetra.ui.screen.auth.EaSteamLinkActivity
import kotlinx.coroutines.CompletableDeferred

/** Sends the user to EA's account connections page to link Steam, and hands its closing back to the step that opened it. */
object EaSteamLinkGate {
    @Volatile
    private var pending: CompletableDeferred<Boolean>? = null

    /** Opens the page and waits until it closes; true once it was closed. */
    suspend fun open(context: Context): Boolean {
        val waiting = CompletableDeferred<Boolean>().also { pending = it }
        context.startActivity(Intent(context, EaSteamLinkActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return waiting.await()
    }

    fun deliver(closed: Boolean) {
        pending?.complete(closed)
        pending = null
    }
}
