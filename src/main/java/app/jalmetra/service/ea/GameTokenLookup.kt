package app.jalmetra.service.ea

import android.content.Context

internal class GameTokenLookup(
    val ctx: Context,
    val contentId: String,
    val server: EaLsxServer,
    val session: EaLaunchSession,
    val m: EaLsxServer.Msg,
) {
    suspend fun run(): String {
        // An empty machine hash is replaced by "1"
        val machineHash = server.getMachineHash(session).ifEmpty { "1" }
        // Either ticket attribute may be null when the message omits it.
        val lk = m.attrs["RequestTicket"]
        val ticketEngine = m.attrs["TicketEngine"]
        val license = EaLicenseManager.request(ctx, contentId, machineHash, lk, ticketEngine)
        // A missing game token becomes an empty string, so run never returns null.
        return license.gameToken ?: ""
    }
}
